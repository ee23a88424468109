package app.dab.service;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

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
        // The source bundle is copied, so later puts do not change the metadata it came from.
        this.extras = new Bundle(metadata.mBundle);
        android.support.v4.media.session.q_2.t(this.extras);
    }

    public MetadataBuilder(Bundle extras)
    {
        // This bundle is used as given, so every put is also seen by the caller.
        this.extras = extras;
    }

    public final void putLong(String key, long value)
    {
        // A key with a registered type may only take that type (0 is long here). Unregistered keys
        // accept any type.
        if(MediaMetadataCompat.METADATA_KEYS_TYPE.containsKey(key) && (((Integer) MediaMetadataCompat.METADATA_KEYS_TYPE.get(key)).intValue() != 0)) {
            throw new IllegalArgumentException(android.support.v4.media.h_2.h("The ", key, " key cannot be used to put a long"));
        }

        this.extras.putLong(key, value);
    }

    public final void putString(String key, String value)
    {
        // Registered keys must have type 1. The value is stored as a CharSequence.
        if(MediaMetadataCompat.METADATA_KEYS_TYPE.containsKey(key) && (((Integer) MediaMetadataCompat.METADATA_KEYS_TYPE.get(key)).intValue() != 1)) {
            throw new IllegalArgumentException(android.support.v4.media.h_2.h("The ", key, " key cannot be used to put a String"));
        }

        this.extras.putCharSequence(key, value);
    }
}
