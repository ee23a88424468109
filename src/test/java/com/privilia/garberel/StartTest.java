/*
 * Drives the app as a person would, through a RadioHarness: attach the tuner, start the launcher,
 * the player and the service, then run the main looper until the service thread, the scan or
 * playback reaches the state the test expects. One test opens the launcher with no tuner at all.
 * Each test has its own harness, and it is stopped after every test so that no DAB or PCM thread
 * from one test feeds audio into the next.
 */
package com.privilia.garberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.privilia.garberel.activity.MainActivity;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dab.DabThread;

/** The start, the first scan and the first station, as a person does them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new harness for each test instance. Its constructor sets the ensemble property and
     * registers an AudioTrack listener that collects PCM into this harness.
     */
    private final RadioHarness radio = new RadioHarness();

    @After
    public void stopRadio() {
        // Runs even when a test fails. It stops the service threads and clears the overlay
        // singleton before the next test builds its app.
        radio.stop();
    }

    @Test
    public void startWithTunerOpensThePlayerAndTheServiceInitialisesTheTuner() {
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        // The test expects the launcher to finish itself once it has started the player.
        assertTrue(radio.main.isFinishing());
        Notification notification = shadowOf(radio.service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // 1447 is the foreground notification id the service is expected to post under.
        assertEquals(1447, shadowOf(radio.service.get()).getLastForegroundNotificationId());
        // The tuner opens on the DAB thread rather than on the main looper, so the wait pumps the
        // looper until that thread exists and reports active.
        RadioHarness.await("the tuner", () -> player.dabService.dabThread != null && player.dabService.dabThread.active);
        DabThread thread = player.dabService.dabThread;
        assertEquals(player.usbDevice, thread.tuner.getUsbDevice());
    }

    @Test
    public void withoutTunerTheLauncherSaysSoAndExits() {
        // No attachTuner call here, so the USB manager lists no device and the launcher must not
        // start the player.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ConnectTuner), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        // Retry with still no tuner: the dialog is there again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // Negative means leave the app, so the launcher finishes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstScanFillsTheListAndATapPlaysAStation() {
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        // The station list is empty on a first start, so the player asks for a scan. The dialog
        // can appear only after the service has connected, which is why the test waits for it.
        RadioHarness.await("the scan-required dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog required = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sample ensemble carries three services on two frequencies, so the scan is expected
        // to end with exactly three stations.
        RadioHarness.await("the stations", () -> player.stationCount == 3);
        // Once the scan is done, the progress dialog's title is expected to show 100 percent.
        assertEquals(String.format(player.getString(R.string.ScanningPercent), 100),
                shadowOf(player.connectingDialog.dialog).getTitle().toString());
        assertEquals(3, player.dabService.dabThread.database.getAllServices().size());
        assertEquals(3, player.presetPagerAdapter.presetAdapter.presets.size());

        // The scan ends by playing the first station; then a tap on Sine Radio in the grid.
        RadioHarness.await("the first station", () -> player.dabService.dabThread.playing);
        // Finds Sine Radio's position by its label instead of assuming where the player lists it.
        // If the label is absent, sine stays at -1.
        int sine = -1;
        for (int i = 0; i < player.stations.size(); i++) {
            if ("Sine Radio".equals(((DabSubChannelInfo) player.stations.get(i)).mLabel)) {
                sine = i;
            }
        }
        final int station = sine;
        // The PCM byte count before the tap, so that the peak check below only looks at audio
        // written after the switch.
        int before = radio.pcmBytes();
        RadioHarness.tap(radio.gridTile(station));
        RadioHarness.await("the tapped station", () -> player.currentIndex == station
                && player.dabService.dabThread.currentStation.mLabel.equals("Sine Radio"));
        // A peak above 8000, out of a 16-bit maximum of 32767, shows that a loud signal reached
        // the AudioTrack and not just silence.
        RadioHarness.await("the sine's PCM", () -> radio.peakSince(before) > 8000);
        RadioHarness.await("the DLS text", () -> player.dlsText.length() > 0);
        assertEquals(station, player.stationPager.getCurrentItem());
        // The chosen index is also persisted in USERDATA under current_playing.
        assertEquals(station, player.getSharedPreferences("USERDATA", 0).getInt("current_playing", -1));
    }
}
