package app.dab2;

import android.util.SparseArray;

/**
 * Maps a channel number to its DAB channel name
 */

public final class ChannelLabelMap extends SparseArray {

}
