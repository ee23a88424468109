/*
 * Passes every argument unchanged to ShaderScene, so the fragmentShaderID resource sets its look.
 */
package visualizer.scene;

import android.content.Context;

public final class ShaderSceneF extends ShaderScene {
    public ShaderSceneF(Context context, int[] buffers, int count, int fragmentShaderID) {
        super(context, buffers, count, fragmentShaderID);
    }
}
