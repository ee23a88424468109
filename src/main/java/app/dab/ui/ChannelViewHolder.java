/*
 * Holds one channel row's index, frequency, title and logo views, each looked up by id once when
 * the holder is built. It also keeps the adapter that created it, so touch handling can reach the
 * adapter's activity.
 */
package app.dab.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.garberel.R;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelViewHolder extends RecyclerView.ViewHolder
{
    public final ChannelListAdapter adapter;

    public final TextView indexView;
    public final TextView frequencyView;
    public final TextView titleView;
    public final ImageView logoView;

    public ChannelViewHolder(ChannelListAdapter adapter, View view)
    {
        super(view);
        this.adapter = adapter;

        // Each row's touch listener gets this holder, the adapter's activity and the value 3.
        view.setOnTouchListener(new ControlClickListener(this, adapter.activity, 3));

        this.indexView = view.findViewById(R.id.index);
        this.frequencyView = view.findViewById(R.id.frequency);
        this.titleView = view.findViewById(R.id.title);
        this.logoView = view.findViewById(R.id.logo);
    }
}
