package visualizer.scene;

import android.content.Context;

import com.privilia.garberel.R;

import scene.Scene;

import util.LogoStoreProvider;

public abstract class ShaderScene extends Scene {
    public int programHandle;
    public int[] ints;
    public int count;

    /**
     * Builds the GL program from the shared vertext vertex shader and the given fragment shader
     * resource.
     */
    public ShaderScene(Context context, int[] ints, int count, int fragmentShaderID) {
        programHandle = LogoStoreProvider.createProgram(LogoStoreProvider.readRawText(context, R.raw.vertext), LogoStoreProvider.readRawText(context, fragmentShaderID));
        this.ints = ints;
        this.count = count;
    }

    /**
     * Leaves programHandle at 0, ints null and count 0 until a subclass sets them.
     */
    public ShaderScene() {}
}
