package com.privilia.garberel.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.privilia.garberel.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.dab.ui.MainDialogCallback;
import app.dab.ui.MessageDialog;
import app.dab2.UsbPermissionHolder;
import androidx.appcompat.app.AppCompatActivity;
import app.viewpager.PagerEventHandler;
import util.AppLog;

/**
 * The launcher: finds the USB DAB tuner (a stick whose vendor/product ids PlayerActivity accepts),
 * asks for the permission to use it where needed and opens the player. Without a tuner it says so
 * and keeps looking until the person exits.
 */
public class MainActivity extends AppCompatActivity {
    /** The tuners PlayerActivity accepts, as vendor id, product id pairs. */
    static final int[][] TUNER_IDS = {{0x16C0, 0x05DC}, {0x187F, 0x0600}, {0x187F, 0x0800}, {0x187F, 0x0802},
            {0x187F, 0x0700}, {0x1A86, 0x5537}};

    /** Looks for a tuner once a second while none is attached. */
    public final ScheduledExecutorService controller = Executors.newSingleThreadScheduledExecutor();
    /** Set by the no-tuner dialog: true when the person chose to exit. */
    public boolean choiceUnchecked;

    private UsbManager usbManager;
    private MessageDialog noTunerDialog;
    private boolean permissionRequested;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                openPlayer();
            } else {
                MessageDialog denied = new MessageDialog(false, MainActivity.this, getString(R.string.app_name),
                        new PagerEventHandler(0, new MainDialogCallback(MainActivity.this)));
                denied.setMessage(getString(R.string.UsbPermissionDenied));
                denied.setPositiveButton(getString(R.string.ok));
                denied.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        ContextCompat.registerReceiver(this, permissionReceiver, new IntentFilter(UsbPermissionHolder.ACTION_USB_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        findTuner();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(permissionReceiver);
        controller.shutdownNow();
        super.onDestroy();
    }

    /** The first attached tuner, or null. */
    UsbDevice attachedTuner() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int[] ids : TUNER_IDS) {
                if (device.getVendorId() == ids[0] && device.getProductId() == ids[1]) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Opens the player when a tuner with permission is attached, asks for the permission when
     * it is missing, or shows the no-tuner dialog and keeps looking.
     */
    public void findTuner() {
        UsbDevice device = attachedTuner();
        if (device == null) {
            AppLog.debug("MainActivity/findTuner: no tuner attached");
            if (noTunerDialog == null) {
                noTunerDialog = new MessageDialog(false, this, getString(R.string.NoTuner), new MainDialogCallback(this));
                noTunerDialog.setMessage(getString(R.string.ConnectTuner));
                noTunerDialog.setPositiveButton(getString(R.string.Retry));
                noTunerDialog.setNegativeButton(getString(R.string.Exit));
                controller.scheduleWithFixedDelay(() -> {
                    if (attachedTuner() != null) {
                        runOnUiThread(this::findTuner);
                    }
                }, 1, 1, TimeUnit.SECONDS);
            }
            noTunerDialog.show();
        } else if (usbManager.hasPermission(device)) {
            openPlayer();
        } else if (!permissionRequested) {
            permissionRequested = true;
            Intent intent = new Intent(UsbPermissionHolder.ACTION_USB_PERMISSION).setPackage(getPackageName());
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, flags));
        }
    }

    /** The person closed the no-tuner dialog: exit, or look again. */
    public void onDialogClosed(Object unused) {
        if (choiceUnchecked) {
            controller.shutdown();
            finish();
        } else {
            // Called within the button's click: the dialog dismisses itself after it, so the
            // look (and the dialog shown again) comes once that is done.
            new Handler(Looper.getMainLooper()).post(this::findTuner);
        }
    }

    /** Opens the player, in the background when the phone has just booted. */
    void openPlayer() {
        if (isFinishing()) {
            return;
        }
        controller.shutdown();
        if (noTunerDialog != null) {
            noTunerDialog.dismissAndClearMessage();
        }
        Intent player = new Intent(this, PlayerActivity.class);
        player.putExtra("StartInBackground", Intent.ACTION_BOOT_COMPLETED.equals(getIntent().getAction()));
        startActivity(player);
        finish();
    }
}
