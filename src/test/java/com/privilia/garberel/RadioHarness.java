package com.privilia.garberel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.activity.MainActivity;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.service.DabService;

import app.dab.DabThread;
import app.dab.PcmPlaybackThread;
import app.dab.ui.FloatingDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as a person does on a phone with the USB tuner: the stick is attached, the
 * launcher is opened, the player binds the service, and the loopers run. The tuner stand-in
 * receives the ensemble file that the test names.
 */
public final class RadioHarness {
    /** The sample ensemble: Sine Radio and Picture FM on 225648 kHz, Sine Regional on 227360. */
    public static final String ENSEMBLE = new File("src/test/resources/ensemble/ensemble.json").getAbsolutePath();

    public final Application app = RuntimeEnvironment.getApplication();
    /** Every PCM byte that reached an AudioTrack. */
    public final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    public ServiceController<DabService> service;
    public MainActivity main;
    public PlayerActivity player;

    public RadioHarness() {
        this(ENSEMBLE);
    }

    /** A harness whose tuner receives the given ensemble file. */
    public RadioHarness(String ensemble) {
        System.setProperty("dab.ensemble", ensemble);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
            }
        });
    }

    /** Plugs in a tuner stick the app accepts, with or without the permission to use it. */
    public UsbDevice attachTuner(boolean permission) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x16C0);
        ReflectionHelpers.setField(device, "mProductId", 0x05DC);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /**
     * Opens the launcher, then the player it starts, with the service bound as Android would
     * bind it, and runs the service's start.
     */
    public PlayerActivity start() {
        service = Robolectric.buildService(DabService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DabService.class),
                service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        service.startCommand(0, 1);
        return player;
    }

    /** Runs the main looper until the condition holds; the DAB and PCM threads run on their own. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger tap on the view. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The tile of the station at position in the all-stations grid, with that page shown. */
    public View gridTile(int position) {
        player.detailPager.setCurrentItem(player.presetPagerAdapter.items.indexOf("s"), false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = find(player.detailPager, R.id.recyclerAllStation);
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown view with that id below root. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Bytes of PCM that reached an AudioTrack so far. */
    public int pcmBytes() {
        synchronized (pcm) {
            return pcm.size();
        }
    }

    /** The loudest 16-bit sample that reached an AudioTrack after the first from bytes. */
    public int peakSince(int from) {
        byte[] data;
        synchronized (pcm) {
            data = pcm.toByteArray();
        }
        int peak = 0;
        for (int i = from - from % 2; i + 1 < data.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((data[i + 1] << 8) | (data[i] & 0xFF))));
        }
        return peak;
    }

    /**
     * Stops the radio as the service does and waits for the DAB and PCM threads to end, so that
     * none of them feeds the next test; the process-wide overlay goes too.
     */
    public void stop() {
        if (service != null) {
            DabThread thread = service.get().dabThread;
            PcmPlaybackThread pcmThread = thread != null ? thread.pcmThread : null;
            service.get().stopDabService();
            await("the radio's threads to end", () -> (thread == null || !thread.isAlive())
                    && (pcmThread == null || !pcmThread.isAlive()));
            service.destroy();
        }
        FloatingDialog.instance = null;
    }
}
