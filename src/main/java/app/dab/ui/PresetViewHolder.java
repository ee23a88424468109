/*
 * Holds one preset tile. PresetAdapter sets presetView right after constructing the holder.
 */
package app.dab.ui;

import android.view.View;

import com.privilia.garberel.utils.MemoryPresetView;

import androidx.recyclerview.widget.RecyclerView;

public final class PresetViewHolder extends RecyclerView.ViewHolder {
    public MemoryPresetView presetView;

    public PresetViewHolder(View itemView) {
        super(itemView);
    }
}
