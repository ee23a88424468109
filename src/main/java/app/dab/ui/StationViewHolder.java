/*
 * Binds the views of one station page and wires their touch handling to ControlClickListener. The
 * page root, the info table and the four logo tool buttons each get a listener, and the kind given
 * to each decides what its touches do: 0 for the buttons, 1 for the root, 2 for the table. The
 * constructor uses the looked-up views it attaches listeners to without null checks, so the layout
 * must contain them.
 */
package app.dab.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.utils.MemoryPresetView;

import h1.GridScrollListener;

/**
 * Holds the views of the station page:
 * preset list, station list, station details and logo tools.
 * The logo tool buttons share one ControlClickListener.
 */
public final class StationViewHolder extends RecyclerView.ViewHolder
{

  /**
   * Neither field is set in the constructor; both start null.
   */
  public String mode;
  public PresetAdapter presetStore;

  /**
   * Owning adapter; ControlClickListener reaches the PlayerActivity through its activity field.
   */
  public final PresetPagerAdapter adapter;

  public final LinearLayout presetsLayout;
  public final LinearLayout stationsLayout;
  public final RecyclerView presetsList;
  public final TextView stationName;
  public final TextView bitrateView;
  public final TextView audioCodecView;
  public final TextView audioBitrateView;
  public final TextView serviceFollowingView;
  public final TextView ptyView;
  public final TextView ensembleView;
  public final TextView serviceIdView;
  public final TextView frequencyView;
  public final TextView eccView;

  public final MemoryPresetView dnsButton;
  public final MemoryPresetView logoButton;
  public final MemoryPresetView exportPackButton;
  public final MemoryPresetView importPackButton;

  public final RecyclerView allStationsList;
  public final ScrollView logoLayout;
  public final ScrollView infoTable;

  public StationViewHolder(PresetPagerAdapter adapter, View stationView) {
    super(stationView);
    this.adapter = adapter;

    // Buttons use this shared listener
    PlayerActivity activity = adapter.activity;
    // One kind-0 listener is shared by all four logo buttons; its tap handling tells them apart by
    // view id, so these ids must match the ones it checks.
    ControlClickListener clickListener = new ControlClickListener(this, activity);
    // The root uses kind 1: touches restart the bar auto-hide timer and a downward swipe hides the
    // controls, while taps do nothing.
    stationView.setOnTouchListener(new ControlClickListener(this, activity, 1));
    presetsLayout = stationView.findViewById(R.id.layPresets);
    stationsLayout = stationView.findViewById(R.id.layStations);

    presetsList = stationView.findViewById(R.id.recyclerPresets);

    infoTable = stationView.findViewById(R.id.infoTable);
    // Kind 2 only restarts the auto-hide timer; it has no tap or swipe action.
    infoTable.setOnTouchListener(new ControlClickListener(this, activity, 2));
    stationName = stationView.findViewById(R.id.details_station_name);

    ptyView = stationView.findViewById(R.id.details_pty);
    ensembleView = stationView.findViewById(R.id.details_ensemble);
    serviceIdView = stationView.findViewById(R.id.details_service_id);
    frequencyView = stationView.findViewById(R.id.details_frequency);
    bitrateView = stationView.findViewById(R.id.details_bitrate);
    audioCodecView = stationView.findViewById(R.id.details_audiocodec);
    audioBitrateView = stationView.findViewById(R.id.details_audiobitrate);
    serviceFollowingView = stationView.findViewById(R.id.details_servicefollowing);
    eccView = stationView.findViewById(R.id.details_ecc);
    dnsButton = stationView.findViewById(R.id.mpvImportRadioDns);
    dnsButton.setOnTouchListener(clickListener);
    logoButton = stationView.findViewById(R.id.mpvImportLogo);
    logoButton.setOnTouchListener(clickListener);
    exportPackButton = stationView.findViewById(R.id.mpvExportPack);
    exportPackButton.setOnTouchListener(clickListener);
    importPackButton = stationView.findViewById(R.id.mpvImportPack);
    importPackButton.setOnTouchListener(clickListener);
    logoLayout = stationView.findViewById(R.id.layLogo);
    allStationsList = stationView.findViewById(R.id.recyclerAllStation);
    allStationsList.addOnScrollListener(
        new GridScrollListener(1, this)
    );
  }

}
