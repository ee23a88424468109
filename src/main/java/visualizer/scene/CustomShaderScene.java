/*
 * Builds a shader scene whose fragment shader comes from the file musicviz/custom.dds in app
 * internal storage instead of a raw resource. hasCustomShader lets a caller check for that file
 * first. The constructor reads the file, decrypts it when it carries the prefix, and links the
 * result with the shared raw vertex shader.
 */
package visualizer.scene;

import android.content.Context;
import android.util.Log;

import com.privilia.garberel.R;

import crypto.AesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import util.LogoStoreProvider;

public final class CustomShaderScene extends ShaderScene {
    public static final int DEFAULT_INDEX = 0;

    /**
     * Only checks that the file exists, not that it is readable or non-empty; any exception from
     * the lookup is logged and reported as false.
     */
    public static boolean hasCustomShader(Context context) {
        try {
            File shaderFile = new File(context.getFilesDir(), "musicviz/custom.dds");
            return shaderFile.exists();
        } catch (Exception e) {
            Log.e("MusicViz", "CustomScene: error reading shader from internal storage", e);
        }
        return false;
    }

    /**
     * Read or decrypt failures are logged, not thrown; with no usable source, the no-arg super
     * leaves programHandle 0, buffers null and count 0.
     */
    public CustomShaderScene(Context context, int[] buffers, int count) throws FileNotFoundException, IOException {
        String shader = null;
        try {
            File shaderFile = new File(context.getFilesDir(), "musicviz/custom.dds");
            if (!shaderFile.exists()) {
                Log.e("MusicViz", "CustomScene: shader file does not exist: " + shaderFile.getAbsolutePath());
            } else {
                StringBuilder result = new StringBuilder();
                // readLine strips line endings, so each line gets a fresh "\n"; a file without a
                // final newline still gains one, e.g. "a\nb" becomes "a\nb\n".
                try (BufferedReader reader = new BufferedReader(new FileReader(shaderFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                        result.append("\n");
                    }
                }
                String shaderContent = result.toString();
                // Shader sources starting with this prefix are stored encrypted
                String aesPrefix = "AES_";
                // The prefix is cut off before decrypting, so "AES_xyz" hands "xyz" to
                // AesUtils.decrypt; any content without the prefix is used as plain shader source.
                if (shaderContent.startsWith(aesPrefix)) {
                    String encoded = shaderContent.substring(aesPrefix.length());
                    shader = AesUtils.decrypt(encoded);
                } else {
                    shader = shaderContent;
                }
            }
        } catch (Exception e) {
            Log.e("MusicViz", "CustomScene: error reading shader from internal storage", e);
        }

        // A null or empty source (a missing file, a failed read or decrypt, or an empty file)
        // skips program creation, so draw returns early.
        if (shader != null && !shader.equals("")) {
            // Pairs the custom fragment shader with the same raw vertex shader the resource-backed
            // constructor uses, and with the aPosition, uSpectrum and uWaveform names that draw
            // looks up.
            programHandle = LogoStoreProvider.createProgram(LogoStoreProvider.readRawText(context, R.raw.vertext), shader);
            this.buffers = buffers;
            this.count = count;
        }
    }
}
