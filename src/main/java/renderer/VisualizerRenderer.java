package renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.privilia.garberel.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import scene.Scene;
import util.AppLog;
import visualizer.FftAnalyzer;
import visualizer.scene.CustomShaderScene;
import visualizer.scene.ShaderSceneC;
import visualizer.scene.ShaderSceneD;
import visualizer.scene.ShaderSceneE;
import visualizer.scene.ShaderSceneF;
import visualizer.scene.ShaderSceneG;
import visualizer.scene.ShaderSceneH;
import visualizer.scene.ShaderSceneI;
import visualizer.scene.ShaderSceneJ;
import visualizer.scene.ShaderSceneK;
import visualizer.scene.ShaderSceneL;
import visualizer.scene.ShaderSceneM;

/**
 * The render loop of the visualizer: on its own thread it makes the GL context on the view's
 * surface, builds the chosen scene there and, until paused, turns the analyzer's latest samples
 * into levels and draws them through the scene, about 60 times a second.
 */
public class VisualizerRenderer implements Runnable {
    /** How many spectrum bars and waveform points a frame has (the shaders' uniform arrays). */
    public static final int LEVELS = 32;
    /** {@link #sceneIndex} of the imported custom scene. */
    public static final int CUSTOM = -1;
    /**
     * Fragment shaders of the built-in scenes, in the order of ShaderSceneC..M and of the scene
     * names in the "visualization" preference entries.
     */
    public static final int[] SHADERS = {
        R.raw.scene_c, R.raw.scene_d, R.raw.scene_e, R.raw.scene_f, R.raw.scene_g, R.raw.scene_h,
        R.raw.scene_i, R.raw.scene_j, R.raw.scene_k, R.raw.scene_l, R.raw.scene_m
    };

    public final VisualizerHolder holder;
    /** The view's surface; null until the view has one. */
    public volatile SurfaceTexture surface;
    /** Set to end the loop; the thread then frees its GL objects. */
    public volatile boolean paused;
    /** The thread running this loop, if started. */
    public Thread thread;
    /** The scene to show: an index into {@link #SHADERS}, or {@link #CUSTOM}. */
    public volatile int sceneIndex = CustomShaderScene.DEFAULT_INDEX;
    /** The scene drawn, built on the render thread; rebuilt when {@link #sceneIndex} changes. */
    public Scene scene;
    /** The latest levels, as the scenes get them. */
    public final float[] spectrum = new float[LEVELS];
    public final float[] waveform = new float[LEVELS];
    /** GL buffer handles the scenes draw with: [0] holds the full-screen quad. */
    public final int[] buffers = new int[1];
    private int builtIndex;

    public VisualizerRenderer(VisualizerHolder holder) {
        this.holder = holder;
    }

    /**
     * Sets up EGL on the surface and draws frames until paused. Without an EGL surface nothing
     * can be drawn, and the loop does not start.
     */
    @Override
    public void run() {
        holder.setSurfaceTexture(surface);
        if (holder.surface == null) {
            AppLog.error("VisualizerRenderer: no EGL surface, nothing is drawn");
            return;
        }
        // A new context: the scene and the quad are made anew in it.
        scene = null;
        buffers[0] = 0;
        holder.enabled = true;
        while (!paused) {
            drawFrame();
            holder.egl.eglSwapBuffers(holder.display, holder.surface);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
        holder.enabled = false;
        scene = null;
        holder.release();
    }

    /**
     * Draws one frame in the current GL context: builds the chosen scene when it changed, takes
     * new levels from the analyzer if the playback thread handed it samples (waveform first,
     * because the spectrum clears the analyzer's ready flag), and draws them through the scene.
     */
    public void drawFrame() {
        if (scene == null || builtIndex != sceneIndex) {
            builtIndex = sceneIndex;
            scene = createScene(builtIndex);
        }
        FftAnalyzer analyzer = holder.analyzer;
        if (analyzer.ready) {
            analyzer.updateWaveform(LEVELS, waveform);
            analyzer.updateSpectrum(LEVELS, spectrum);
        }
        GLES20.glViewport(0, 0, holder.size, holder.size);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        scene.draw(spectrum, waveform);
    }

    /**
     * Builds the scene of the given index with the quad buffer and the level count; an index that
     * names no scene (or a custom scene that cannot be read) gives the default scene.
     */
    private Scene createScene(int index) {
        if (buffers[0] == 0) {
            GLES20.glGenBuffers(1, buffers, 0);
            FloatBuffer quad = ByteBuffer.allocateDirect(8 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(new float[] {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f}).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * Float.BYTES, quad, GLES20.GL_STATIC_DRAW);
        }
        Context context = holder.appContext;
        switch (index) {
            case CUSTOM:
                try {
                    return new CustomShaderScene(context, buffers, LEVELS);
                } catch (IOException e) {
                    AppLog.error("VisualizerRenderer: custom scene unreadable", e);
                }
                return new ShaderSceneC(context, buffers, LEVELS, SHADERS[0]);
            case 1: return new ShaderSceneD(context, buffers, LEVELS, SHADERS[1]);
            case 2: return new ShaderSceneE(context, buffers, LEVELS, SHADERS[2]);
            case 3: return new ShaderSceneF(context, buffers, LEVELS, SHADERS[3]);
            case 4: return new ShaderSceneG(context, buffers, LEVELS, SHADERS[4]);
            case 5: return new ShaderSceneH(context, buffers, LEVELS, SHADERS[5]);
            case 6: return new ShaderSceneI(context, buffers, LEVELS, SHADERS[6]);
            case 7: return new ShaderSceneJ(context, buffers, LEVELS, SHADERS[7]);
            case 8: return new ShaderSceneK(context, buffers, LEVELS, SHADERS[8]);
            case 9: return new ShaderSceneL(context, buffers, LEVELS, SHADERS[9]);
            case 10: return new ShaderSceneM(context, buffers, LEVELS, SHADERS[10]);
            default: return new ShaderSceneC(context, buffers, LEVELS, SHADERS[0]);
        }
    }
}
