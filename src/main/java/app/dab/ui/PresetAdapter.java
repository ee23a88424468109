/*
 * Grid adapter that shows DabSubChannelInfo entries as MemoryPresetView tiles. Each bound tile
 * takes its logo from DabDatabase, falling back to the dabdream drawable. A tile is marked
 * selected when its favorite number equals selectedFavorite or its position equals
 * selectedPosition, and entries labeled "empty" are drawn blank. Every bind attaches a new
 * GestureTouchListener carrying the position, so touches reach the shared GestureCallback.
 */
package app.dab.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;
import com.privilia.garberel.utils.MemoryPresetView;

import app.dab.DabDatabase;
import app.dab2.GestureCallback;
import app.dab2.GestureTouchListener;

import java.util.ArrayList;
import java.util.List;

public final class PresetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    public List presets;
    public final boolean spaced;
    /**
     * Item height in pixels, applied in onCreateViewHolder. Values <= 0 keep the layout's own
     * height, and holders that already exist keep theirs.
     */
    public int presetHeight = -1;
    /**
     * Either match selects a tile. At -1, selectedPosition matches no position.
     */
    public int selectedFavorite = -1;
    public int selectedPosition = -1;
    /**
     * Refreshed from the GridLayoutManager in onCreateViewHolder(). At 1, every item counts as a row end.
     */
    public int spanCount = 1;

    public final DabDatabase presetIconLoader;
    public final GestureCallback touchCallback;

    public PresetAdapter(PlayerActivity activity, ArrayList presets, GestureCallback callback, boolean spaced) {
        this.context = activity;
        this.presets = presets;
        this.presetIconLoader = DabDatabase.get(activity);
        this.touchCallback = callback;
        this.spaced = spaced;
    }

    @Override
    public final int getItemCount() {
        if (this.presets != null) {
            return this.presets.size();
        };

        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PresetViewHolder vh = (PresetViewHolder) holder;
        DabSubChannelInfo presetInfo = (DabSubChannelInfo) this.presets.get(position);

        MemoryPresetView presetView = vh.presetView;
        View itemView = vh.itemView;
        // Cleared first because holders are reused: a recycled tile would otherwise keep the
        // previous item's highlight.
        presetView.setSelected(false);

        if (!"empty".equals(presetInfo.mLabel)) {
            // mutate() gives this tile its own drawable state, so changes made to it do not spread
            // to other users of the same drawable.
            BitmapDrawable drawable = presetIconLoader.getLogo(presetInfo.mSID, presetInfo.mECC, null);
            if (drawable != null) {
                Drawable icon = drawable.mutate();
                presetView.setIcon(icon);
            } else {
                Drawable defaultIcon = context.getDrawable(R.drawable.dabdream);
                presetView.setIcon(defaultIcon.mutate());
            };

            presetView.setText(presetInfo.mLabel);

            if ((presetInfo.mFavorite == this.selectedFavorite) || position == this.selectedPosition) {
                presetView.setSelected(true);
            }
        } else {
            // An empty slot shows no icon or name, also in a holder that showed a station before.
            presetView.setIcon(null);
            presetView.setText(null);
        }

        // Only adapters built with spaced adjust the right margin. The last tile of each row gets
        // 8dp converted by display density, e.g. 16px at density 2.0, and every other tile gets 0.
        // With spanCount 3, positions 2, 5 and 8 are the row ends.
        if (spaced) {
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            if ((position + 1) % this.spanCount == 0) {
                lParams.rightMargin = (int) (context.getResources().getDisplayMetrics().density * 8.0f);
            } else {
                lParams.rightMargin = 0;
            };
            itemView.setLayoutParams(lParams);
        };

        // A fresh listener is created on every bind, so the position it reports matches the item
        // this holder shows now.
        itemView.setOnTouchListener(new GestureTouchListener(this.context, false, this.touchCallback, position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.memory_preset_item, parent, false);
        RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            // spanCount changes only here, when holders are created and the list uses a
            // GridLayoutManager. A later span change without new holders leaves the old value.
            this.spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        };

        if (this.presetHeight > 0) {
            ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lParams.height = this.presetHeight;
            v.setLayoutParams(lParams);
        };

        PresetViewHolder holder = new PresetViewHolder(v);
        holder.presetView = v.findViewById(R.id.memoryPresetView);
        return holder;
    }
}
