/*
 * Collects media metadata entries in a Bundle. It can start empty, from a copy of an existing
 * MediaMetadataCompat's bundle, or from a caller's bundle used as is. putLong and putString write
 * straight into that bundle.
 */
package app.dab.service;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

public final class MetadataBuilder
{
    public final Bundle extras;

    public MetadataBuilder()
    {
        this.extras = new Bundle();
    }

    public MetadataBuilder(MediaMetadataCompat metadata)
    {
        super();
        // Copying leaves the source metadata's bundle unchanged; ensureClassLoader prepares the
        // copy for reading parcelled values.
        this.extras = new Bundle(metadata.getBundle());
        MediaSessionCompat.ensureClassLoader(this.extras);
    }

    public MetadataBuilder(Bundle extras)
    {
        // The bundle is not copied, so later puts also change the caller's bundle.
        this.extras = extras;
    }

    public final void putLong(String key, long value)
    {
        this.extras.putLong(key, value);
    }

    public final void putString(String key, String value)
    {
        // The value is stored as a CharSequence.
        this.extras.putCharSequence(key, value);
    }
}
