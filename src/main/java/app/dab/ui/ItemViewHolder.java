package app.dab.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder with a text view and an image view.
 */
final public class ItemViewHolder extends RecyclerView.ViewHolder
    {

    /**
     * These fields are not looked up here and stay null until assigned from outside.
     */
    public ImageView iconView;
    public TextView titleView;

    public ItemViewHolder(View view) {
      super(view);

    }

  }
