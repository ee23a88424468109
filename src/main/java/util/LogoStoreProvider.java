package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * GL helpers of the visualizer scenes (building a shader program, reading shader text from a raw
 * resource) and the size rule of imported logos. (Station logos are kept by app.dab.DabDatabase.)
 */
public final class LogoStoreProvider {
    /** The widest logo kept; wider imports are scaled down to it. */
    public static final int MAX_LOGO_WIDTH = 320;

    /**
     * An imported image as a logo: scaled down, keeping its shape, to at most MAX_LOGO_WIDTH
     * pixels wide, in a software bitmap that can be written as PNG.
     */
    public static Bitmap normalize(Bitmap image) {
        Bitmap soft = image.getConfig() == Bitmap.Config.ARGB_8888 ? image : image.copy(Bitmap.Config.ARGB_8888, false);
        if (soft.getWidth() <= MAX_LOGO_WIDTH) {
            return soft;
        }
        int height = Math.max(1, Math.round(soft.getHeight() * (float) MAX_LOGO_WIDTH / soft.getWidth()));
        return Bitmap.createScaledBitmap(soft, MAX_LOGO_WIDTH, height, true);
    }

    private LogoStoreProvider() {
    }

    /**
     * Compiles both shaders and links them into a program in the current GL context. Compile and
     * link errors are logged with the compiler's text; the result is then 0, which scenes take as
     * "draw nothing".
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                AppLog.error("MyGLUtils: link errors: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        } else {
            AppLog.error("MyGLUtils: glCreateProgram failed, error " + GLES20.glGetError());
        }
        // Attached shaders live on with the program; these handles are no longer needed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /** One compiled shader, or 0 with the compiler's errors logged. */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            AppLog.error("MyGLUtils: glCreateShader failed, error " + GLES20.glGetError());
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            AppLog.error("MyGLUtils: compile errors: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** The whole text of a raw resource (UTF-8); "" where it cannot be read, which then fails to compile. */
    public static String readRawText(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.error("MyGLUtils: cannot read raw resource " + rawId, e);
            return "";
        }
    }
}
