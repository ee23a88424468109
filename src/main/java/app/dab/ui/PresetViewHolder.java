package app.dab.ui;

import android.view.View;

import com.privilia.garberel.utils.MemoryPresetView;

import h1.f1_2;

/**
 * presetView is assigned by PresetAdapter after inflation, not by this constructor.
 */
public final class PresetViewHolder extends f1_2 {
    public MemoryPresetView presetView;

    public PresetViewHolder(View itemView) {
        super(itemView);
    }
}
