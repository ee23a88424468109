package com.privilia.musicviz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.media.AppSettings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import renderer.VisualizerHolder;
import renderer.VisualizerRenderer;
import visualizer.scene.CustomShaderScene;
import visualizer.scene.ShaderSceneC;
import visualizer.scene.ShaderSceneD;

/** The visualizer as the player drives it; frames are drawn on the test thread (GL is Robolectric's). */
@RunWith(RobolectricTestRunner.class)
public class TextureViewVizTest {
    private Activity activity;
    private TextureViewViz view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TextureViewViz(activity, null);
        view.setVisibility(View.GONE); // as the player's layout has it
        activity.setContentView(view);
    }

    /** What PlayerActivity.onCreate does with the "visualization" preference. */
    private void showPreference() {
        String visualName = AppSettings.store.getString("visualization");
        if (!"none".equals(visualName)) {
            view.setVisibility(View.VISIBLE);
            view.setVisualization(visualName);
        }
    }

    /** What PcmPlaybackThread does with each PCM buffer: its last 512 samples go to the analyzer. */
    private static void playPcm(byte[] samples) {
        byte[] vizBuffer = new byte[1024];
        System.arraycopy(samples, samples.length - 1024, vizBuffer, 0, 1024);
        VisualizerHolder vh = TextureViewViz.visualizerHolder;
        if (vh != null && vh.enabled) {
            vh.analyzer.waveformBytes = vizBuffer;
            vh.analyzer.ready = true;
        }
    }

    /** 1024 samples of 16-bit little-endian PCM: a sine of 8 periods per 512 samples (FFT bin 8). */
    private static byte[] sine() {
        byte[] pcm = new byte[2048];
        for (int i = 0; i < 1024; i++) {
            int s = (int) Math.round(16000 * Math.sin(2 * Math.PI * 8 * i / 512.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static int peak(float[] levels) {
        int best = 0;
        for (int i = 1; i < levels.length; i++) {
            if (levels[i] > levels[best]) {
                best = i;
            }
        }
        return best;
    }

    @Test
    public void sceneNameShowsTheViewAndPcmBecomesLevels() {
        AppSettings.store.putString("visualization", "Square");
        showPreference();
        assertEquals(View.VISIBLE, view.getVisibility());

        playPcm(sine());
        VisualizerRenderer renderer = TextureViewViz.renderer;
        renderer.drawFrame();

        assertTrue(renderer.scene instanceof ShaderSceneD);
        // 32 bars over bins 0..63: bar 4 reads bin 8, where the sine is.
        assertEquals(4, peak(renderer.spectrum));
        assertTrue(renderer.spectrum[4] > 0.9f && renderer.spectrum[10] < 0.05f);
        // Waveform points 16 samples apart from the rising zero crossing: a quarter period is point 1.
        assertEquals(1, peak(renderer.waveform));
        assertEquals(0.5f + 0.5f * 16000 / 32768, renderer.waveform[1], 0.01f);
    }

    @Test
    public void noneHidesUnknownAndMissingCustomFallBack() throws Exception {
        // The preference's default "none": the view stays hidden and no PCM reaches the analyzer.
        VisualizerRenderer renderer = TextureViewViz.renderer;
        showPreference();
        assertEquals(View.GONE, view.getVisibility());
        playPcm(sine());
        assertFalse(renderer.holder.analyzer.ready);

        view.setVisualization("NoSuchScene");
        renderer.drawFrame();
        assertTrue(renderer.scene instanceof ShaderSceneC);
        view.setVisualization("CustomScene");
        assertEquals(CustomShaderScene.DEFAULT_INDEX, renderer.sceneIndex);

        File custom = new File(activity.getFilesDir(), "musicviz/custom.dds");
        custom.getParentFile().mkdirs();
        Files.write(custom.toPath(), "void main() { gl_FragColor = vec4(1.0); }\n".getBytes());
        view.setVisualization("CustomScene");
        renderer.drawFrame();
        assertTrue(((CustomShaderScene) renderer.scene).programHandle != 0);
        // An encrypted scene cannot be decrypted here: its program stays 0 and nothing is drawn.
        Files.write(custom.toPath(), "AES_c2NlbmU=\n".getBytes());
        view.setVisualization("Square");
        renderer.drawFrame();
        view.setVisualization("CustomScene");
        renderer.drawFrame();
        assertEquals(0, ((CustomShaderScene) renderer.scene).programHandle);
    }
}
