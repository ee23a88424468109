/*
 * List adapter that shows each DabSubChannelInfo in channels as a label and a logo, taking the
 * logo from logoStore or falling back to the dabdream drawable. Only the item at position 1 is
 * drawn at full opacity and color. Every other item is half transparent, with its logo turned
 * grayscale.
 */
package app.dab.ui;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import app.dab.DabDatabase;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class SwitchItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These public fields have no constructor. logoStore and activity must be set before the first
     * bind, while a null channels just shows no items.
     */
    public DabDatabase logoStore;
    public ArrayList channels;
    public PlayerActivity activity;

    @Override
    public final int getItemCount() {
        ArrayList channels = this.channels;
        if (channels == null) {
            return 0;
        }
        return channels.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArrayList channels = this.channels;
        ItemViewHolder vh = (ItemViewHolder) holder;
        DabSubChannelInfo stationInfo = (DabSubChannelInfo) channels.get(position);
        TextView textView = vh.titleView;
        ImageView imageView = vh.iconView;

        textView.setText(stationInfo.mLabel);

        BitmapDrawable icon = logoStore.getLogo(stationInfo.mSID, stationInfo.mECC, null);
        if (icon != null) {
            imageView.setImageDrawable(icon.mutate());
        } else {
            Drawable drawable = activity.getDrawable(R.drawable.dabdream);
            imageView.setImageDrawable(drawable.mutate());
        };

        // A fresh matrix is built and applied on every bind, with saturation 1 for position 1 and
        // 0 otherwise, so a recycled holder never keeps a stale gray filter.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1.0f);
        if (position == 1) {
            textView.setAlpha(1.0f);
            imageView.setAlpha(1.0f);
        } else {
            textView.setAlpha(0.5f);
            imageView.setAlpha(0.5f);
            matrix.setSaturation(0.0f);
        };

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(filter);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are looked up once here and kept on the holder, so binds avoid findViewById.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_item_switch, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);

        TextView textView = v.findViewById(R.id.title);
        vh.titleView = textView;

        ImageView imageView = v.findViewById(R.id.logo);
        vh.iconView = imageView;
        return vh;
    }
}
