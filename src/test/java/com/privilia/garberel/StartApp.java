package com.privilia.garberel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.privilia.garberel.activity.PlayerActivity;

import app.dab.DabThread;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: runs the app in Robolectric with the stand-in tuner
 * attached and the ensemble file named by -Ddab.ensemble (the sample by default), scans when the
 * station list is empty, waits until the first station plays and its sound reaches the
 * AudioTrack, and saves a screenshot of the player as target/screenshot.png.
 * Run with: mvn -B -q test -Dtest=StartApp -Ddab.ensemble=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        RadioHarness radio = new RadioHarness(System.getProperty("dab.ensemble", RadioHarness.ENSEMBLE));
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        RadioHarness.await("the player to be ready", () -> player.ready);
        if (player.stationCount == 0) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RadioHarness.await("the scan", () -> player.stationCount > 0);
        }
        DabThread dab = player.dabService.dabThread;
        RadioHarness.await("a station to play", () -> dab.playing && dab.currentStation != null
                && dab.pcmThread != null && dab.pcmThread.audioTrack != null);
        int from = radio.pcmBytes();
        RadioHarness.await("its sound", () -> radio.pcmBytes() > from);
        View root = player.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the player: " + file.getAbsolutePath());
        radio.stop();
    }
}
