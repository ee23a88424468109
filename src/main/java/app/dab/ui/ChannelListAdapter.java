package app.dab.ui;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import app.dab.DabDatabase;
import app.dab2.ChannelLabels;
import app.ui.ServiceHandle;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per DabSubChannelInfo in items. The selected row shows the slideshow image instead
 * of a logo.
 */
public final class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public final PlayerActivity activity;
    public final ServiceHandle selection;

    /**
     * Elements must be DabSubChannelInfo, or the cast in onBindViewHolder throws. A null list
     * counts as empty.
     */
    public List items;
    public BitmapDrawable slideshow;
    /**
     * -1 means no row is selected.
     */
    public int selectedIndex = -1;
    public DabDatabase imageLoader = null;
    /**
     * Applied to every row's logo, selected or not.
     */
    public float alpha = 1f;

    public ChannelListAdapter(final PlayerActivity activity, final ServiceHandle serviceHandle)
    {
        this.selection = serviceHandle;
        this.activity = activity;
        this.items = new ArrayList();
        this.imageLoader = DabDatabase.get(activity);
    }

    @Override
    public final int getItemCount()
    {
        return items == null ? 0 : items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        final ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
        final DabSubChannelInfo info = (DabSubChannelInfo) items.get(position);

        TextView indexView = holder.indexView;
        ImageView logoView = holder.logoView;

        // Index numbers are zero-padded to the number of digits in the item count. With 120 items,
        // position 4 shows "005".
        final int digitOverall = ("" + getItemCount()).length();
        String formatTxt = "%0" + digitOverall + "d";

        indexView.setText(String.format(formatTxt, 1 + position));
        holder.frequencyView.setText(ChannelLabels.labelFor(info.mFreq));
        holder.titleView.setText(info.mLabel);

        if(position != selectedIndex)
        {
            int sid = info.mSID;
            byte ecc = info.mECC;

            //use the stored logo if there is one
            BitmapDrawable image = imageLoader.getLogo(sid, ecc, null);

            if(image != null)
            {
                logoView.setImageDrawable(image);
            }
            else
            {
                //use dabdream
                logoView.setImageDrawable(activity.getDrawable(R.drawable.dabdream));
            }
        }
        else
        {
            // May be null, which leaves the selected row without an image.
            logoView.setImageDrawable(slideshow);
        }

        logoView.setAlpha(alpha);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
    {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v = inflater.inflate(R.layout.item_switch, viewGroup, false);
        return new ChannelViewHolder(this, v);
    }

    /**
     * The previous row is rebound so it gets its logo back, and the new row is rebound to show the
     * slideshow. Passing -1 clears the selection. Reselecting the same index only rebinds it with
     * the new slideshow. Both rebinds read this.slideshow when they run, so it is set before
     * either takes effect.
     */
    public final void setSlideshow(BitmapDrawable slideshow, int selectionIndex)
    {
        final int last = this.selectedIndex;
        this.selectedIndex = selectionIndex;
        if(last != -1 && last != selectionIndex)
        {
            notifyItemChanged(last);
        }

        this.slideshow = slideshow;
        if(selectionIndex != -1)
        {
            notifyItemChanged(selectionIndex);
        }
    }
}
