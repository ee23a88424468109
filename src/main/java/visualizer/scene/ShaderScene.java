package visualizer.scene;

import android.content.Context;
import android.opengl.GLES20;

import com.privilia.garberel.R;

import scene.Scene;

import util.LogoStoreProvider;

public abstract class ShaderScene extends Scene {
    public int programHandle;
    public int[] buffers;
    public int count;

    /**
     * Builds the GL program from the shared vertext vertex shader and the given fragment shader
     * resource.
     */
    public ShaderScene(Context context, int[] buffers, int count, int fragmentShaderID) {
        programHandle = LogoStoreProvider.createProgram(LogoStoreProvider.readRawText(context, R.raw.vertext), LogoStoreProvider.readRawText(context, fragmentShaderID));
        this.buffers = buffers;
        this.count = count;
    }

    /**
     * Leaves programHandle at 0, buffers null and count 0 until a subclass sets them.
     */
    public ShaderScene() {}

    /**
     * Draws the full-screen quad of buffer buffers[0] through this scene's program, with the levels as
     * the uniform arrays uSpectrum and uWaveform of count entries; the fragment shader makes the
     * shape. A scene whose program could not be built (0) draws nothing.
     */
    @Override
    public void draw(float[] spectrum, float[] waveform) {
        if (programHandle == 0) {
            return;
        }
        GLES20.glUseProgram(programHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        int position = GLES20.glGetAttribLocation(programHandle, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(programHandle, "uSpectrum"), count, spectrum, 0);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(programHandle, "uWaveform"), count, waveform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
