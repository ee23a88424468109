/*
 * Receives the playing service's DLS text and slideshow images from the tuner's callbacks and
 * posts each change to the DAB thread's eventHandler, so the shared PlaybackMessage is changed
 * only on that thread. A slideshow image is written to disk on the calling thread before its path
 * is posted.
 */
package app.dab;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import util.AppLog;

import org.omri.radioservice.RadioServiceDab;
import org.omri.radioservice.RadioServiceMetadataListener;

/**
 * Takes the programme-associated data of the playing service for the DAB thread: the DLS text
 * goes into the now-playing state and its broadcast; a slideshow image is stored under
 * files/slideshow and shown by the player (message 10).
 */
public final class DataListener implements RadioServiceMetadataListener {
    public final DabThread core;

    public DataListener(DabThread core) {
        this.core = core;
    }

    @Override
    public void dlsReceived(RadioServiceDab service, final String text) {
        core.eventHandler.post(() -> {
            PlaybackMessage message = PlaybackMessage.getInstance();
            // Marks the state dirty only when the text changes, but the broadcast below goes out
            // on every DLS.
            if (!text.equals(message.dlsText)) {
                message.dlsText = text;
                message.dirty = true;
            }
            core.broadcastMetadata(message);
        });
    }

    @Override
    public void slideshowReceived(RadioServiceDab service, String contentName, byte[] image) {
        // getName keeps only the last path element, so a content name "a/b/c.jpg" is stored as
        // slideshow/c.jpg.
        String path = "slideshow" + File.separator + new File(contentName).getName();
        File file = new File(core.context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        } catch (IOException e) {
            AppLog.error("DataListener/slideshowReceived: cannot store " + file, e);
            // A failed write posts nothing, so the player keeps its previous image.
            return;
        }
        core.eventHandler.post(() -> {
            PlaybackMessage message = PlaybackMessage.getInstance();
            message.sls = path;
            message.dirty = true;
            Handler ui = core.uiHandler;
            if (ui != null) {
                ui.sendMessage(ui.obtainMessage(10, path));
            }
            core.broadcastMetadata(message);
        });
    }
}
