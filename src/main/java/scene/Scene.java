package scene;

/**
 * The base of every visualizer scene: the renderer draws each frame through it, on the thread
 * whose GL context built the scene.
 */
public abstract class Scene {

    /**
     * Draws one frame from the current levels: spectrum bars and waveform points, each in 0..1
     * (the waveform centred on 0.5), as FftAnalyzer leaves them.
     */
    public abstract void draw(float[] spectrum, float[] waveform);
}
