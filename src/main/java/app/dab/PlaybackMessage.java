package app.dab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.privilia.garberel.R;

import java.io.File;
import java.util.HashMap;


/**
 * The "now playing" state: one shared instance that the DAB thread fills from the current
 * station and the tuner's data, and that the player shows (info page, media session,
 * notification). {@link #dirty} tells that something the session shows has changed.
 */
public final class PlaybackMessage {
    private static final PlaybackMessage INSTANCE = new PlaybackMessage();

    /** Country names by "ECC_first SID digit", loaded by the player from R.array.country_array. */
    public static HashMap countries;

    public int stationIndex = -1;
    public int numStations;
    /** The current DLS text; DabThread.updateMetadata clears it, as on a switch of station. */
    public String dlsText = "";
    public boolean dirty;
    public boolean playing;

    public String artist;
    public String track;
    public String station;
    public int serviceId;
    public int frequency;
    public String pty;
    public int bitrate;
    public String ensembleName;
    public short ensembleId;
    public byte ecc;
    public String audioFormat;
    public int sampleRate;

    /** The service-following status text. */
    public String statusText;
    /** The current slideshow image, a path below the app's files folder. */
    public String sls;
    /** Whether the DLS text carries DL+ tags. */
    public boolean dlPlus;

    private BitmapDrawable logo;

    private PlaybackMessage() {
    }

    /** The one instance. */
    public static PlaybackMessage getInstance() {
        return INSTANCE;
    }

    public void setArtist(String artist) {
        if (artist == null ? this.artist != null : !artist.equals(this.artist)) {
            this.artist = artist;
            dirty = true;
        }
    }

    public void setTrack(String track) {
        if (track == null ? this.track != null : !track.equals(this.track)) {
            this.track = track;
            dirty = true;
        }
    }

    /** The current DLS text, never null. */
    public String dls() {
        return dlsText != null ? dlsText : "";
    }

    /** Forgets the logo of the previous station. */
    public void resetLogo() {
        logo = null;
        sls = null;
    }

    /** What is playing now: "artist - track" where a track is known, else the DLS text. */
    public String getNowPlaying() {
        if (track != null && !track.isEmpty()) {
            return artist != null && !artist.isEmpty() ? artist + " - " + track : track;
        }
        return dls();
    }

    /**
     * The picture of the current station: its slideshow image when asked for and present, else
     * its stored logo, else the app's picture.
     */
    public BitmapDrawable getLogo(Context context, boolean useSlideshow) {
        if (useSlideshow && sls != null) {
            File file = new File(context.getFilesDir(), sls);
            Bitmap slide = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
            if (slide != null) {
                return new BitmapDrawable(context.getResources(), slide);
            }
        }
        if (logo == null) {
            logo = DabDatabase.get(context).getLogo(serviceId, ecc, null);
        }
        if (logo != null) {
            return logo;
        }
        return (BitmapDrawable) context.getDrawable(R.drawable.dabdream);
    }
}
