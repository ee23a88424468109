/*
 * Handles the file picker's result when importing a scene. A cancelled pick finishes the activity,
 * while a picked URI goes through a name check, reading, optional decryption, a trial compile as
 * an OpenGL ES 2.0 fragment shader and, on success, a save to app storage. One String, error,
 * carries the outcome through these steps: the text "Success" marks a good result, and anything
 * else is the message shown to the user. Every path that gets a usable file name ends with a
 * MessageDialog that has this.callback as its listener, and that listener finishes the import
 * activity when its onChoice runs.
 */
package app.dab.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.support.v4.media.AppSettings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.ImportSceneActivity;
import com.privilia.musicviz.TextureViewViz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import crypto.AesUtils;
import renderer.VisualizerHolder;
import util.AppLog;

/**
 * Handles the result of the scene file picker.
 */
public final class ShaderPickResultCallback implements ActivityResultCallback<ActivityResult>
{
    public final ImportSceneActivity activity;
    public final ImportSceneCallback callback;

    public ShaderPickResultCallback(ImportSceneActivity activity, ImportSceneCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onActivityResult(ActivityResult res)
    {

        // Only RESULT_OK continues; an OK result with no Intent or no URI returns without a dialog
        // and without finishing the activity.
        if(res.getResultCode() == Activity.RESULT_OK)
        {
            //This file should be .dds
            final Intent data = res.getData();
            if(data != null)
            {
                final Uri uri = data.getData();
                if(uri != null)
                {
                    //Display name of the picked file, else the last path segment
                    String name = null;
                    // For content URIs the provider's _display_name column gives the real file
                    // name, since the URI path need not contain it; try-with-resources closes the
                    // cursor.
                    if(uri.getScheme().equals("content"))
                    {
                        try(Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null))
                        {
                            if(cursor != null && cursor.moveToFirst())
                            {
                                name = cursor.getString(cursor.getColumnIndex("_display_name"));
                            }
                        }
                    }
                    if(name == null)
                    {
                        // The fallback keeps the text after the last slash: a path of
                        // /docs/scene.dds gives scene.dds, and a path with no slash is used whole.
                        name = uri.getPath();
                        final int slash = name.lastIndexOf('/');
                        if(slash != -1)
                        {
                            name = name.substring(slash + 1);
                        }
                    }

                    // The match is case-sensitive and exact: scene.ddse is accepted as encrypted
                    // and scene.dds as plain, while scene.DDS or scene.dds.txt falls to the else
                    // branch, which asks for another file.
                    if(name != null && (name.endsWith(".dds") || name.endsWith(".ddse")))
                    {
                        AppLog.info("ImportSceneActivity: selected .dds file=" + name);
                        final boolean isEncrypted = name.endsWith(".ddse");
                        //We check that GLES20 can compile this shader and import it in this activity

                        //Read it as a string.
                        String fshSourceCode = null;
                        // Reading line by line appends a newline after every line, so a two-line
                        // file without a final newline becomes two newline-ended lines. Any read
                        // failure is logged and leaves fshSourceCode null.
                        try (InputStream in = activity.getContentResolver().openInputStream(uri);
                             BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
                        {
                            final StringBuilder total = new StringBuilder();

                            String line;

                            while((line = reader.readLine()) != null)
                            {
                                total.append(line).append("\n");
                            }

                            fshSourceCode = total.toString();
                        }
                        catch(Exception ex)
                        {
                            Log.e("MusicViz", "CustomScene: error reading shader source", ex);
                        }

                        String error = null;
                        String shaderSource = fshSourceCode;
                        // shaderSource takes the decrypted text for compiling, while fshSourceCode
                        // keeps the file text as read, and that is what gets saved.
                        if(isEncrypted)
                        {
                            //.ddse = decrypt
                            try
                            {
                                shaderSource = AesUtils.decrypt(fshSourceCode);
                            }
                            catch(Exception ex)
                            {
                                Log.e("MusicViz", "CustomScene: failed to decrypt", ex);
                                error = "Failed to decrypt shader.";
                            }
                        }

                        // This check sees the text after any decryption, so a null from either
                        // reading or decryption produces the read error here.
                        if(error == null && shaderSource == null)
                        {
                            Log.e("MusicViz", "CustomScene: failed to read shader source from URI: " + uri);
                            error = "Failed to read shader source from URI.";
                        }
                        else if(error == null)
                        {
                            //Really check that shader can be compiled.
                            final VisualizerHolder visHolder = new VisualizerHolder(activity, TextureViewViz.SIZE);

                            // One generated texture name backs the SurfaceTexture handed to the
                            // holder.
                            final int[] texture = new int[1];
                            // generate a texture.
                            GLES20.glGenTextures(1, texture, 0);
                            final int fTexture = texture[0];

                            final SurfaceTexture surfaceTexture = new SurfaceTexture(fTexture);
                            visHolder.setSurfaceTexture(surfaceTexture);

                            // 0 means creation failed; glGetError then gives the reason.
                            final int fsh = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                            if (fsh == 0) {
                                error = "Creating shader failed. OpenGL error: ";
                                final int errorVal = GLES20.glGetError();
                                // Only one error code is read; it can be GL_NO_ERROR, and then the
                                // message reports no error even though creation returned 0.
                                switch (errorVal)
                                {
                                    case GLES20.GL_NO_ERROR:
                                        error += "No error (GL_NO_ERROR)";
                                        break;
                                    case GLES20.GL_INVALID_ENUM:
                                        error += "Invalid enum (GL_INVALID_ENUM)";
                                        break;
                                    case GLES20.GL_INVALID_VALUE:
                                        error += "Invalid value (GL_INVALID_VALUE)";
                                        break;
                                    case GLES20.GL_INVALID_OPERATION:
                                        error += "Invalid operation (GL_INVALID_OPERATION)";
                                        break;
                                    case GLES20.GL_OUT_OF_MEMORY:
                                        error += "Out of memory (GL_OUT_OF_MEMORY)";
                                        break;
                                    case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                                        error += "Invalid framebuffer operation (GL_INVALID_FRAMEBUFFER_OPERATION)";
                                        break;
                                    default:
                                        error += "Unknown OpenGL error: " + errorVal;
                                        break;
                                }
                            }
                            else
                            {
                                GLES20.glShaderSource(fsh, shaderSource);
                                GLES20.glCompileShader(fsh);

                                int[] compileStatus = new int[1];
                                // GL_COMPILE_STATUS is read into a one-element array; GL_FALSE
                                // means compilation failed.
                                GLES20.glGetShaderiv(fsh, GLES20.GL_COMPILE_STATUS,
                                        compileStatus, 0);

                                // The compiler's info log becomes the error text shown to the
                                // user. The shader is deleted in both branches.
                                if (compileStatus[0] == GLES20.GL_FALSE)
                                {
                                    error = GLES20.glGetShaderInfoLog(fsh);
                                    Log.e("MyGLUtils", "Compile errors:" + error);
                                    GLES20.glDeleteShader(fsh);
                                }
                                else
                                {
                                    GLES20.glDeleteShader(fsh);
                                    error = "Success";
                                }
                            }

                            // Cleanup runs whatever the compile outcome: the surface is destroyed
                            // before the context, and the SurfaceTexture is released last.
                            if(visHolder.surface != null)
                            {
                                visHolder.egl.eglDestroySurface(visHolder.display, visHolder.surface);
                            }

                            if(visHolder.context != null)
                            {
                                visHolder.egl.eglDestroyContext(visHolder.display, visHolder.context);
                            }
                            surfaceTexture.release();

                            //log error
                            if(!"Success".equals(error))
                            {
                                Log.e("MusicViz", "CustomScene: failed to validate shader error=" + error);
                            }
                            else
                            {
                                //the shader is compiled - so everything is fine!

                                if(isEncrypted)
                                {
                                    //the encrypted source is stored, marked with a prefix
                                    fshSourceCode = "AES_" + fshSourceCode;
                                }

                                // Any exception while creating the directory or writing the file
                                // ends as a save failure message and does not escape this
                                // callback.
                                try
                                {
                                    // The fixed relative path splits into two parts, so only its
                                    // first part is created as a directory under getFilesDir
                                    // before the file is written.
                                    final String[] path = "musicviz/custom.dds".split("/");
                                    boolean dirReady = true;
                                    if(path.length > 1)
                                    {
                                        String toCreate = path[0];

                                        File subDir = new File(activity.getFilesDir(), toCreate);
                                        if(!subDir.exists())
                                        {
                                            if(!subDir.mkdirs())
                                            {
                                                Log.e("MusicViz", "CustomScene: failed to create directory: " + subDir.getAbsolutePath());
                                                dirReady = false;
                                            }
                                        }
                                    }

                                    if(dirReady)
                                    {
                                        File outFile = new File(activity.getFilesDir(), "musicviz/custom.dds");

                                        try (FileOutputStream outStream = new FileOutputStream(outFile))
                                        {
                                            // FileOutputStream truncates an existing file, so each
                                            // successful import replaces the previous one;
                                            // getBytes uses the platform default charset.
                                            outStream.write(fshSourceCode.getBytes());
                                        }

                                        Log.i("MusicViz", "CustomScene: shader source saved successfully.");
                                        error = "Success";
                                    }
                                    else
                                    {
                                        error = "Saving shader source to internal storage failed.";
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("MusicViz", "CustomScene: error saving shader", e);
                                    error = "Saving shader source to internal storage failed.";
                                }
                            }
                        }

                        AppLog.info("FshFilePicker: build result=" + error);
                        // Created not cancelable, with the import scene title and this.callback as
                        // its listener.
                        MessageDialog msg = new MessageDialog(false, activity, activity.getString(R.string.import_scene), this.callback);

                        if("Success".equals(error))
                        {
                            msg.setMessage(activity.getString(R.string.your_custom_scene_was));
                            msg.setPositiveButton(activity.getString(R.string.ok));
                            msg.show();
                            // The visualization setting switches to CustomScene only after a
                            // successful save, right after the dialog is shown.
                            AppSettings.store.putString("visualization", "CustomScene");
                        }
                        else
                        {
                            // The failure text is the localized error heading, a colon, a newline
                            // and then the error string, which for compile failures is the shader
                            // info log.
                            msg.setMessage(activity.getString(R.string.error_importing_scene) + ":\n" + error);
                            msg.setPositiveButton(activity.getString(R.string.ok));
                            msg.show();
                        }

                    }
                    else
                    {
                        // For a wrong or missing extension, the user is asked to pick a scene file
                        // through the same kind of dialog and callback.
                        AppLog.warn("ImportSceneActivity: selected file is not a .dds file");
                        MessageDialog msg = new MessageDialog(false, activity, activity.getString(R.string.import_scene), this.callback);
                        msg.setMessage(activity.getString(R.string.please_select_a_scene_file));
                        msg.setPositiveButton(activity.getString(R.string.ok));
                        msg.show();
                    }
                }
            }
        }
        else
        {
            //Nothing selected
            activity.finish();
        }
    }
}
