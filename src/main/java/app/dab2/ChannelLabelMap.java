package app.dab2;

import android.util.SparseArray;

/**
 * Maps a frequency in kHz to its DAB channel name
 */

public final class ChannelLabelMap extends SparseArray {

}
