/*
 * Routes touch gestures from the player pages to PlayerActivity actions, with the kind field
 * choosing the behaviour in every override. Kind 0 serves the logo tool buttons: taps open image
 * or zip pickers, start a pack export or send a logo request, but only once the activity is ready.
 * Kinds 0 to 2 restart the bar auto-hide timer on each touch. Kind 3 shows the controls, pages the
 * detail pager on sideways swipes, and stores or resets a station logo on long press.
 */
package app.dab.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.dab.LogoMode;
import app.dab.LogoType;
import app.dab.service.TaskRunnable;
import app.ui.ServiceHandle;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import state.PresetState;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.dab2.GestureTouchListener;

/**
 * Shared GestureTouchListener for the view holders;
 * the kind selects which holder it serves.
 */
public final class ControlClickListener extends GestureTouchListener
{
  /**
   * Kinds 0 to 2 cast owner to StationViewHolder and kind 3 casts it to ChannelViewHolder, so a
   * mismatched kind and owner fails at the cast.
   */
  public final int kind;
  /**
   * Holder this listener serves and its only route to the PlayerActivity, through the holder's
   * adapter; the activity given to the constructors goes only to the superclass.
   */
  public final RecyclerView.ViewHolder owner;

  /**
   * The kind is stored unchecked; a value no switch handles makes each override take its default
   * branch, so only onTouch still passes events to the superclass.
   */
  public ControlClickListener(RecyclerView.ViewHolder owner, PlayerActivity activity, int kind) {
    super(activity);
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onTapView(View view) {
    switch (kind) {
      case 0:
      {
        StationViewHolder ownerViewHolder = (StationViewHolder) owner;
        PlayerActivity activity = ownerViewHolder.adapter.activity;
        // Until the activity is ready, every kind-0 tap only shows a wait message and none of the
        // id branches runs.
        if (!activity.ready) {
          String message = activity.getResources().getString(R.string.PleaseWait);
          Toast.makeText(activity.appContext, message, Toast.LENGTH_LONG).show();
        } else if (view.getId() == R.id.mpvImportLogo) {
          // The chooser wraps a GET_CONTENT request for any image and adds a direct gallery pick
          // as an extra entry; the result returns through logoImageLauncher.
          Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
          contentIntent.setType("image/*");
          Intent imageStoreIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          imageStoreIntent.setType("image/*");
          Intent chooserIntent = Intent.createChooser(contentIntent, "Select image");
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { imageStoreIntent });
          activity.logoImageLauncher.launch(chooserIntent);
        } else if (view.getId() == R.id.mpvExportPack) {
          List stations = activity.stations;
          // Export needs a station list; the task gets its own PresetState and runs on a new
          // thread, so the tap returns without waiting.
          if (stations != null) {
            PresetState presetState = new PresetState(activity.appContext);
            new Thread(new TaskRunnable(presetState, stations, 12)).start();
          }
        } else if (view.getId() == R.id.mpvImportPack) {
          Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
          contentIntent.setType("application/zip");
          Intent zipStoreIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          zipStoreIntent.setType("application/zip");
          Intent chooserIntent = Intent.createChooser(contentIntent, "Select logo pack");
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { zipStoreIntent });
          activity.logoPackLauncher.launch(chooserIntent);
        } else if (view.getId() == R.id.mpvImportRadioDns) {
          activity.sendDabMessage(LogoMode.LOGO);
        }
        return;
      }
      case 3:
      {
        // A kind-3 tap only brings the controls back.
        ChannelViewHolder slideHolder = (ChannelViewHolder) owner;
        ServiceHandle selection = slideHolder.adapter.selection;
        ((PlayerActivity) selection.owner).setControlsHidden(false);
        return;
      }
      default:
        return;
    }
  }

  @Override
  public void onLongPressView(View view) {
    switch (kind) {
      case 0:
        break;
      case 3:
      {
        ChannelViewHolder slideHolder = (ChannelViewHolder) owner;
        ServiceHandle selection = slideHolder.adapter.selection;
        // The holder's adapter position indexes activity.stations directly, so both must keep the
        // same order.
        int position = slideHolder.getBindingAdapterPosition();
        PlayerActivity activity = (PlayerActivity) selection.owner;
        List stations = activity.stations;
        if (stations != null && stations.size() > position) {
          DabSubChannelInfo info = (DabSubChannelInfo) activity.stations.get(position);
          BitmapDrawable logo = activity.slideshowDrawable;
          LogoType type = LogoType.MOT;
          // A current slideshow image is saved at once as the station's MOT logo, keyed by service
          // id and ECC.
          if (logo != null) {
            activity.logoDb.saveLogo(logo, null, info.mSID, info.mECC, type);
          } else if (activity.logoDb.getLogo(info.mSID, info.mECC, type) != null) {
            // A stored logo is only reset on the second press for the same position
            if (position != selection.lastIndex) {
              // Example: with lastIndex -1, a long press at position 4 stores 4 and shows a hint,
              // and break skips the refresh; a second press at 4 deletes the logo, refreshes and
              // resets lastIndex to -1.
              selection.lastIndex = position;
              Toast.makeText(activity.appContext, activity.getString(R.string.AgainToResetLogo), Toast.LENGTH_LONG).show();
              break;
            }
            activity.logoDb.deleteLogo(info.mSID, info.mECC);
            activity.slideshowAdapter.notifyItemChanged(activity.stationPager.getCurrentItem());
          }
          // Runs after a save, after a reset, or when there was neither a slideshow nor a stored
          // logo.
          activity.presetPagerAdapter.notifyDataSetChanged();
          int currentItem = activity.stationPager.getCurrentItem();
          activity.slideshowAdapter.notifyItemChanged(currentItem);
          activity.presetPagerAdapter.presetAdapter.notifyDataSetChanged();
          ViewPager2 pager = activity.detailPager;
          pager.setCurrentItem(pager.getCurrentItem(), false);
          selection.lastIndex = -1;
        }
        break;
      }
      default:
        return;
    }
  }

  @Override
  public void onSwipeDown() {
    switch (kind) {
      case 0:
        ((StationViewHolder) owner).adapter.activity.setControlsHidden(true);
        return;
      case 1:
        ((StationViewHolder) owner).adapter.activity.setControlsHidden(true);
        return;
      case 3:
        ((PlayerActivity) ((ChannelViewHolder) owner).adapter.selection.owner).setControlsHidden(true);
        return;
      default:
        return;
    }
  }

  @Override
  public void onSwipeLeft() {
    switch (kind) {
      case 3:
      {
        PlayerActivity activity = (PlayerActivity) ((ChannelViewHolder) owner).adapter.selection.owner;
        // While the bars are hidden a sideways swipe only shows them; otherwise it pages forward
        // with animation, for example from item 2 to 3.
        if (activity.playerControls.barsHidden) {
          activity.setControlsHidden(false);
        } else {
          int currentItem = activity.detailPager.getCurrentItem();
          activity.detailPager.setCurrentItem(currentItem + 1, true);
        }
        return;
      }
      default:
        return;
    }
  }

  @Override
  public void onSwipeRight() {
    switch (kind) {
      case 3:
      {
        PlayerActivity activity = (PlayerActivity) ((ChannelViewHolder) owner).adapter.selection.owner;
        if (activity.playerControls.barsHidden) {
          activity.setControlsHidden(false);
        } else {
          int currentItem = activity.detailPager.getCurrentItem();
          // Mirror of onSwipeLeft: shows hidden bars or pages back, for example from item 2 to 1.
          activity.detailPager.setCurrentItem(currentItem - 1, true);
        }
        return;
      }
      default:
        return;
    }
  }

  @Override
  public void onSwipeUp() {
    switch (kind) {
      case 3:
        ((PlayerActivity) ((ChannelViewHolder) owner).adapter.selection.owner).setControlsHidden(false);
        return;
      default:
        return;
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Each touch on kinds 0 to 2 restarts the auto-hide countdown, so the bars stay up during use;
    // every kind returns the superclass result.
    switch (kind) {
      case 0:
      {
        ((StationViewHolder) owner).adapter.activity.playerControls.scheduleHide();
        int action = event.getAction();
        // Kind 0 also sets the pressed look by hand: down sets it, up or cancel clears it, moves
        // leave it.
        if (action != MotionEvent.ACTION_DOWN) {
          if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
          }
        } else {
          view.setPressed(true);
        }
        return super.onTouch(view, event);
      }
      case 1:
        ((StationViewHolder) owner).adapter.activity.playerControls.scheduleHide();
        return super.onTouch(view, event);
      case 2:
        ((StationViewHolder) owner).adapter.activity.playerControls.scheduleHide();
        return super.onTouch(view, event);
      default:
        return super.onTouch(view, event);
    }
  }

  /**
   * Kind-0 constructor for the logo buttons; unlike the general one, it passes an extra 0 to the
   * superclass.
   */
  public ControlClickListener(StationViewHolder ownerViewHolder, PlayerActivity activity) {
    super(activity, 0);
    this.kind = 0;
    this.owner = ownerViewHolder;
  }
}
