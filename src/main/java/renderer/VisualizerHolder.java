package renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import util.AppLog;
import visualizer.FftAnalyzer;

/**
 * What the visualizer shares between threads: the EGL objects that the render thread (or the
 * scene import's shader test) draws with, and the FftAnalyzer that the PCM playback thread hands
 * its last 512 samples to while {@link #enabled} is set.
 */
public class VisualizerHolder {
    /** The application context; scenes read their shaders through it. */
    public final Context appContext;
    /** Width and height in pixels of the buffers drawn into (the view scales them). */
    public final int size;
    /** The analyzer, with its buffers allocated for 512 samples. */
    public final FftAnalyzer analyzer;
    /** Set while a scene wants PCM: the playback thread hands samples over only then. */
    public volatile boolean enabled;

    public EGL10 egl;
    public EGLDisplay display;
    public EGLSurface surface;
    public EGLContext context;

    public VisualizerHolder(Context context, int size) {
        this.appContext = context.getApplicationContext();
        this.size = size;
        analyzer = new FftAnalyzer();
        analyzer.real = new double[512];
        analyzer.imag = new double[512];
        analyzer.interleaved = new double[1024];
        // A Hann window, so that a tone between two bins does not smear over the whole spectrum.
        analyzer.window = new double[512];
        for (int i = 0; i < 512; i++) {
            analyzer.window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / 511.0);
        }
    }

    /**
     * Makes a GLES 2 context and a window surface on the given texture (its buffers {@link #size}
     * square) and makes them current on the calling thread, so that GL calls that follow draw
     * there. Where a step fails, the fields from that step on stay null and the failure is logged:
     * callers check them. A platform without EGL (a host without GL) ends the same way.
     */
    public void setSurfaceTexture(SurfaceTexture texture) {
        try {
            texture.setDefaultBufferSize(size, size);
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                AppLog.error("VisualizerHolder: no EGL display, error " + egl.eglGetError());
                return;
            }
            this.egl = egl;
            this.display = display;
            int[] attributes = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] found = new int[1];
            if (!egl.eglChooseConfig(display, attributes, configs, 1, found) || found[0] == 0) {
                AppLog.error("VisualizerHolder: no GLES 2 config, error " + egl.eglGetError());
                return;
            }
            EGLContext glContext = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            if (glContext == null || glContext == EGL10.EGL_NO_CONTEXT) {
                AppLog.error("VisualizerHolder: no GLES 2 context, error " + egl.eglGetError());
                return;
            }
            this.context = glContext;
            EGLSurface windowSurface = egl.eglCreateWindowSurface(display, configs[0], texture, null);
            if (windowSurface == null || windowSurface == EGL10.EGL_NO_SURFACE) {
                AppLog.error("VisualizerHolder: no window surface, error " + egl.eglGetError());
                return;
            }
            this.surface = windowSurface;
            if (!egl.eglMakeCurrent(display, windowSurface, windowSurface, glContext)) {
                AppLog.error("VisualizerHolder: eglMakeCurrent failed, error " + egl.eglGetError());
            }
        } catch (LinkageError e) {
            AppLog.error("VisualizerHolder: this platform has no EGL", e);
        }
    }

    /** Unbinds and frees what setSurfaceTexture made, so that a later render thread can start anew. */
    public void release() {
        if (display == null) {
            return;
        }
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (surface != null) {
            egl.eglDestroySurface(display, surface);
        }
        if (context != null) {
            egl.eglDestroyContext(display, context);
        }
        egl.eglTerminate(display);
        surface = null;
        context = null;
        display = null;
    }
}
