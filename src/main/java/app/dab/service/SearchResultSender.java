package app.dab.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import receiver.ResultReceiverCompat;

/**
 * Sends a result list to the target. Kind 0 sends a Bundle to a ResultReceiverCompat. Any other
 * kind sends one Parcel per item to a ClientConnection.
 */
public final class SearchResultSender extends ResultHandler
{
    public final int kind;
    public final Object target;

    public SearchResultSender(Object token, Object target, int kind)
    {
        super(token);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object result)
    {
        switch(this.kind) {
            case 0: {
                // If bit 4 of flags is set or the list is null, code -1 is sent with no data and
                // no results.
                if((this.flags & 4) != 0 || ((List) result) == null) {
                    ((ResultReceiverCompat)this.target).send(-1, null);
                }
                else {
                    Bundle bundle = new Bundle();
                    List items = (List) result;
                    // The typed MediaItem[0] array makes the Parcelable[] cast hold. An item that
                    // is not a MediaItem throws ArrayStoreException.
                    bundle.putParcelableArray("search_results", (Parcelable[]) items.toArray(new MediaBrowserCompat.MediaItem[0]));
                    ((ResultReceiverCompat)this.target).send(0, bundle);
                }

                break;
            }
            default: {
                ArrayList<Parcel> parcels;
                // A null list is forwarded as null, not as an empty list.
                if(((List) result) == null) {
                    parcels = null;
                }
                else {
                    parcels = new ArrayList<>(((List) result).size());
                    Iterator iterator = ((List) result).iterator();
                    while(iterator.hasNext()) {
                        Object item = iterator.next();
                        Parcel parcel = Parcel.obtain();
                        ((MediaBrowserCompat.MediaItem)item).writeToParcel(parcel, 0);
                        parcels.add(parcel);
                    }
                }

                ((ClientConnection)this.target).sendResults(parcels);
            }
        }
    }
}
