package com.privilia.musicviz;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.privilia.garberel.R;

import renderer.VisualizerHolder;
import renderer.VisualizerRenderer;
import util.AppLog;
import visualizer.scene.CustomShaderScene;

/**
 * The player's visualizer view. It owns the renderer and the holder that the PCM playback thread
 * feeds (both static, so that the thread and the player reach them without the view), hands its
 * surface to the renderer when it has one, and tells the renderer which scene the
 * "visualization" preference names.
 */
public class TextureViewViz extends TextureView {
    /** Width and height of the buffers drawn into. */
    public static final int SIZE = 720;

    /** The render loop of the last view made. */
    public static VisualizerRenderer renderer;
    /** The holder the playback thread hands samples to. */
    public static VisualizerHolder visualizerHolder;

    public TextureViewViz(Context context, AttributeSet attrs) {
        super(context, attrs);
        visualizerHolder = new VisualizerHolder(context, SIZE);
        renderer = new VisualizerRenderer(visualizerHolder);
        setSurfaceTextureListener(new SurfaceListener(renderer));
    }

    /**
     * Shows the scene of the given "visualization" name, or hides the view and stops drawing for
     * "none". "CustomScene" is the imported scene while files/musicviz/custom.dds exists; the
     * built-in scenes are the names in the preference entries between "none" and "CustomScene".
     * A name that is none of these, or "CustomScene" with nothing imported, shows the default
     * scene.
     */
    public void setVisualization(String name) {
        if ("none".equals(name)) {
            setVisibility(GONE);
            stopRendering();
            return;
        }
        renderer.sceneIndex = sceneIndexOf(name);
        visualizerHolder.enabled = true;
        setVisibility(VISIBLE);
    }

    /** The renderer's scene index for a "visualization" name. */
    private int sceneIndexOf(String name) {
        if ("CustomScene".equals(name)) {
            if (CustomShaderScene.hasCustomShader(getContext())) {
                return VisualizerRenderer.CUSTOM;
            }
            AppLog.warn("TextureViewViz: no custom scene imported, showing the default scene");
            return CustomShaderScene.DEFAULT_INDEX;
        }
        // Entry 0 is "none"; entries 1..11 are the scenes of ShaderSceneC..M in that order.
        String[] names = getResources().getStringArray(R.array.visualization_values);
        for (int i = 1; i < names.length && i <= VisualizerRenderer.SHADERS.length; i++) {
            if (names[i].equals(name)) {
                return i - 1;
            }
        }
        AppLog.warn("TextureViewViz: unknown visualization \"" + name + "\", showing the default scene");
        return CustomShaderScene.DEFAULT_INDEX;
    }

    /**
     * Ends the render loop and waits (up to a second) until its thread has freed the surface, so
     * that a new thread can take the surface again; the playback thread stops handing samples.
     */
    public static void stopRendering() {
        stop(renderer);
    }

    private static void stop(VisualizerRenderer r) {
        if (r == null) {
            return;
        }
        r.paused = true;
        r.holder.enabled = false;
        Thread t = r.thread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Hands the view's surface to the renderer and starts drawing on it; stops when it goes. */
    private static final class SurfaceListener implements SurfaceTextureListener {
        /** The renderer of this listener's view. */
        private final VisualizerRenderer viewRenderer;

        SurfaceListener(VisualizerRenderer viewRenderer) {
            this.viewRenderer = viewRenderer;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            viewRenderer.surface = texture;
            viewRenderer.paused = false;
            if (viewRenderer.thread == null || !viewRenderer.thread.isAlive()) {
                (viewRenderer.thread = new Thread(viewRenderer, "VisualizerRenderer")).start();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            stop(viewRenderer);
            viewRenderer.surface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    }
}
