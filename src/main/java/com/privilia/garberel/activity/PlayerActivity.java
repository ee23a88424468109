package com.privilia.garberel.activity;

import app.dab.service.MessageHandler;
import android.support.v4.media.session.MediaSessionCompat;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.AppSettings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji2.text.StationListHeightUpdater;
import androidx.emoji2.text.SunCheckTask;
import androidx.fragment.app.PlayerBackCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.privilia.garberel.R;
import com.privilia.garberel.dab.DabSubChannelInfo;
import com.privilia.garberel.service.DabService;
import com.privilia.garberel.utils.ResizableViewPagerLayout;
import com.privilia.musicviz.TextureViewViz;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import state.PresetState;

import app.ui.MultiEventReceiver;
import app.ui.ServiceHandle;
import app.ui.PlayerMessageHandler;
import androidx.appcompat.app.AppCompatActivity;

import androidx.recyclerview.widget.LinearSnapHelper;

import tasks.HideRunnable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import util.AppLog;
import app.dab.DabDatabase;

import org.omri.radio.impl.RadioImpl;

import donate.DonateListener;
import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;



import com.google.android.material.tabs.TabLayoutMediator;

import pager.DabEventListener;
import app.viewpager.PageCallbackDispatcher;
import app.viewpager.PagerLayoutManager;

import app.dab.ui.ActivityRef;
import app.dab.ui.ChannelListAdapter;
import app.dab.ui.DialogClickListener;
import app.dab.ui.FavoritePredicate;
import app.dab.ui.FloatingDialogHolder;
import app.dab.ui.ClickAction;
import app.dab.ui.MessageDialog;
import app.dab.ui.PlayerPageListener;
import app.dab.ui.PlayerActivityListener;
import app.dab.ui.PlayerClickListener;
import app.dab.ui.PlayerOverlayController;
import app.dab.ui.PlayerViewModel;
import app.dab.ui.SwitchItemAdapter;
import ui.PopupTouchListener;
import ui.SettingsListener;
import app.dab.ui.PresetPagerAdapter;
import app.dab.ui.FloatingDialog;
import app.dab.ui.SearchDabTask;
import ui.TuneRunnable;
import app.dab.ui.UiMessageHandler;

import app.dab.DabThread;
import app.dab.DataListener;
import app.dab.LogoMode;
import app.dab.EventListener;
import app.dab.PlaybackMessage;
import app.dab.ChannelScanner;

import dab.media.DabAudioFocusListener;
import dab.media.DabServiceBinder;

import app.dab2.ChannelLabels;
import app.dab2.ServiceDialogCallback;
import app.dab2.SunriseSunsetController;


import renderer.VisualizerRenderer;

/**
 * The player activity
 *
 */
public class PlayerActivity extends AppCompatActivity implements ServiceConnection, View.OnClickListener {

	/**
	 * stations stored as presets
	 */
	public List presetList;
	public List stations = new ArrayList<>();
	/**
	 * number of stations in the station list
	 */
	public int stationCount = 0;
	/**
	 * index of last played station (-1 = none)
	 */
	public int currentIndex = -1;
	/**
	 * number of the currently playing preset (0 = none)
	 */
	public volatile int playingPreset = 0;
	/**
	 * count of pages in preset list
	 */
	public int presetPages = 1;
	/**
	 * count of station in each preset page
	 */
	public int presetsPerPage = 6;
	/**
	 * context to be used for various stuff
	 */
	public Context appContext;
	/**
	 * DLS text of the current station
	 */
	public String dlsText = "";
	/**
	 * path of the slideshow image currently shown
	 */
	public String slideshowPath = "";
	/**
	 * path of a restored slideshow image still to be shown
	 */
	public String motPath = "";
	/**
	 * duration of the DLS popup (-1 = unlimited, 0 = off)
	 */
	public int dlsDuration = -1;
	/**
	 * indicates if slideshow image is shown
	 */
	public boolean showSlideshow = true;
	/**
	 * ready = playback has been initialized
	 */
	public boolean ready = false;
	/**
	 * resumed = activity in state of onResume?
	 */
	public boolean resumed = false;
	/**
	 * set to call recreate on onResume state
	 */
	public boolean pendingRecreate = false;
	public int systemBarsHeight = 0;
	public boolean restoredBarsHidden = false;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The dab service
	 */
	public DabService dabService;
	public final PlayerMessageHandler playerHandler = new PlayerMessageHandler(this);
	/**
	 * handler of the DAB service for station commands
	 */
	public MessageHandler dabHandler;
	/**
	 * handler for delayed messages (used for tuning)
	 */
	public final UiMessageHandler stepHandler = new UiMessageHandler(Looper.getMainLooper());
	/**
	 * the intent used to start service from this activity
	 */
	public Intent serviceIntent;
	/**
	 * the usb manager
	 */
	public UsbManager usbManager = null;
	/**
	 * usb device(the radio)
	 */
	public UsbDevice usbDevice = null;
	/**
	 * receiver for the USB detach event
	 */
	public final MultiEventReceiver usbDetachReceiver = new MultiEventReceiver(2, this);
	/**
	 * last metadata passed to the media session
	 */
	public MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder().build();
	/**
	 * the view model keeping state across recreation
	 */
	public PlayerViewModel sessionState;
	/**
	 * these are the used layouts
	 */
	public ConstraintLayout rootLayout;
	public View topLayout;
	public ResizableViewPagerLayout resizableLayout;

	/**
	 * links the tab layout with the preset pager
	 */
	public TabLayoutMediator tabMediator;
	/**
	 * adapter of the preset pages
	 */
	public PresetPagerAdapter presetPagerAdapter;

	public PlayerOverlayController playerControls;

	/**
	 * adapter used for showing the pages containing stations graphical
	 */
	public ChannelListAdapter slideshowAdapter;

	/**
	 * the state to be called for station change
	 */
	public PresetState stationNav;
	public ActivityRef activityRef;
	/**
	 * the dialog which is shown during connecting
	 */
	public MessageDialog connectingDialog;
	/**
	 * slideshow image of the current station
	 */
	public BitmapDrawable slideshowDrawable;

	public ActivityResultLauncher logoImageLauncher;
	public ActivityResultLauncher logoPackLauncher;
	public DabDatabase logoDb = null;
	/**
	 * listener for shared preferences
	 */
	public SettingsListener prefsListener;

	public boolean startInBackground = false;

	public SunriseSunsetController sunriseSunset;

	/**
	 * Select the previous station, or the previous preset while a preset is playing.
	 */
	public final void previousStation() {
		if (!connectingDialog.isShowing() && stationCount > 0) {
			PresetState nav = stationNav;
			List list = stations;
			List favorites = presetList;
			int index = currentIndex;
			int preset = playingPreset;
			ActivityRef ref = (ActivityRef) nav.target;
			if (list != null && !list.isEmpty()) {
				int size = list.size();
				if (preset != 0 && favorites != null && !favorites.isEmpty()) {
					int position = favorites.indexOf(list.get(index));
					if (position != -1) {
						// Adding the list size before subtracting keeps the modulo non-negative.
						// With 5 presets, position 0 wraps to 4, the last preset.
						int favorite = ((DabSubChannelInfo) favorites.get((favorites.size() + position - 1) % favorites.size())).mFavorite;
						ref.activity.playPreset(favorite);
						return;
					}
				} else {
					// Wraps from the first station to the last; index 0 with 10 stations gives 9.
					int previous = (index + size - 1) % size;
					ref.activity.playStation(previous);
				}
			}
		}
	}

	/**
	 * Tune to the station with the given index. Requests audio focus via the service first.
	 *
	 * @param newIndex index of the desired new station
	 */
	public final void playStation(int newIndex) {

		// sanity check
		if ((newIndex < 0) || (null == stations) || (newIndex >= stations.size())) {
			AppLog.error("PlayerActivity/playStation: Invalid index or null station list. Index=" + newIndex);
			return;
		}

		AppLog.debug("PlayerActivity/playStation: Tuning to station index=" + newIndex);

		// set current play index
		currentIndex = newIndex;

		// If not playing a preset, update the Adapter's highlight immediately.
		if (playingPreset == 0) {
			presetPagerAdapter.setHighlightedIndex(newIndex);
		}

		// clear previous DLS title
		scrollDlsLabel("");

		// show the slideshow page of the station
		selectStationPage(currentIndex);

		// show a popup with the neighbouring stations while not in the foreground
		int stationIndex = currentIndex;
		// The neighbour popup (previous, current and next station) is shown only while the
		// activity is not in the foreground.
		if (!resumed) {
			DabSubChannelInfo selectedDabs = (DabSubChannelInfo) stations.get(stationIndex);
			DabSubChannelInfo nextDabs;
			DabSubChannelInfo prevDabs;
			int presetIndex;
			if ((playingPreset != 0) && (presetList != null) && (presetList.size() > 0)
					&& (presetIndex = presetList.indexOf(selectedDabs)) != -1) {
				int next = (presetList.size() + presetIndex + 1) % presetList.size();
				nextDabs = (DabSubChannelInfo) presetList.get(next);
				int previous = (presetList.size() + presetIndex - 1) % presetList.size();
				prevDabs = (DabSubChannelInfo) presetList.get(previous);
			} else {
				prevDabs = null;
				nextDabs = null;
			}
			if (nextDabs == null) {
				// Uses stationCount rather than the list size, so stationCount must be positive
				// here or the modulo throws.
				int next = (stationIndex + stationCount + 1) % stationCount;
				nextDabs = (DabSubChannelInfo) stations.get(next);
				int previous = (stationIndex + stationCount - 1) % stationCount;
				prevDabs = (DabSubChannelInfo) stations.get(previous);
			}

			if ((prevDabs != null) && (nextDabs != null)) {
				final ArrayList<DabSubChannelInfo> presetItems = new ArrayList<>();
				presetItems.add(prevDabs);
				presetItems.add(selectedDabs);
				presetItems.add(nextDabs);
				if (!isFinishing() && !isDestroyed()) {
					// The popup holder is static and built once with this activity as its context;
					// later calls only refresh its stations and restart its timer.
					if (FloatingDialogHolder.instance == null) {
						FloatingDialogHolder newHolder = new FloatingDialogHolder();
						newHolder.activity = this;
						ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.ThemeTransparent);
						if ((newHolder.windowManager = (WindowManager) getSystemService("window")) == null) {
							throw new RuntimeException("Could not get WindowManager");
						}
						View newView = LayoutInflater.from(themedContext).inflate(R.layout.dialog_popup, null);
						newHolder.view = newView;
						newView.findViewById(R.id.root)
								.setOnClickListener(new com.google.android.material.datepicker.l_2(7, newHolder));
						RecyclerView stationRecycler = newView.findViewById(R.id.stationRecycler);
						stationRecycler.setLayoutManager(new PagerLayoutManager(newHolder));
						new LinearSnapHelper().attachToRecyclerView(stationRecycler);
						SwitchItemAdapter newAdapter = new SwitchItemAdapter();
						newAdapter.logoStore = null;
						newAdapter.activity = this;
						newAdapter.logoStore = DabDatabase.get(this);
						newHolder.adapter = newAdapter;
						stationRecycler.setAdapter(newAdapter);
						PopupTouchListener touchListener = new PopupTouchListener(newHolder);
						stationRecycler.addOnItemTouchListener(touchListener);
						FloatingDialogHolder.instance = newHolder;
					}
					FloatingDialogHolder holder = FloatingDialogHolder.instance;
					PresetState existingTimer = holder.hideTimer;
					if (existingTimer == null) {
						PresetState newTimer = new PresetState();
						newTimer.target = new Handler(Looper.getMainLooper());
						newTimer.value = 3000;
						holder.hideTimer = newTimer;
					} else {
						HideRunnable pending = (HideRunnable) existingTimer.content;
						if (pending != null) {
							((Handler) existingTimer.target).removeCallbacks(pending);
						}
					}
					SwitchItemAdapter popupAdapter = holder.adapter;
					popupAdapter.channels = presetItems;
					popupAdapter.notifyDataSetChanged();
					View popupView = holder.view;
					// A view may be added to the window manager only once, so it is added only
					// when it has no parent.
					if (popupView != null && popupView.getParent() == null) {
						// Not focusable, the popup takes no keys and only the touches on itself; the
						// app below keeps the rest.
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
								WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
						holder.windowManager.addView(popupView, params);
					}
					// (re)start the timer hiding the popup
					PresetState hideTimer = holder.hideTimer;
					Handler timerHandler = (Handler) hideTimer.target;
					HideRunnable pendingHide = (HideRunnable) hideTimer.content;
					if (pendingHide != null) {
						timerHandler.removeCallbacks(pendingHide);
					}
					// The popup hides itself after hideTimer.value ms, 3000 when the timer was
					// created above.
					HideRunnable hideRunnable = new HideRunnable(3);
					hideTimer.content = hideRunnable;
					timerHandler.postDelayed(hideRunnable, hideTimer.value);
				}
			}
		}

		if (this.dabService != null) {
			AppLog.debug("PlayerActivity/playStation: Requesting station change via DabService");

			// Request DabService to switch to the selected station, requesting focus first
			DabService service = this.dabService;
			AppLog.debug("DabService/startStationWithFocus: Requesting audio focus...");
			if (service.audioManager == null) {
				service.audioManager = (AudioManager) service.getSystemService("audio");
			}
			if (service.audioManager != null) {
				boolean muteOnLoss = AppSettings.store.getBoolean("muteAudioFocusLoss");
				DabAudioFocusListener focusListener = service.focusListener;
				if (focusListener != null) {
					focusListener.muteDuringNotifications = muteOnLoss;
				}
				AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
				// Delayed focus gain is accepted, so a delayed result also
				// counts as success.
				AudioFocusRequest request = service.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
						.setAudioAttributes(attributes).setAcceptsDelayedFocusGain(true)
						.setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(service.focusListener).build();
				int focusResult = service.audioManager.requestAudioFocus(request);
				// A granted and a delayed request both start
				// the station at once; any other result aborts.
				if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
					AppLog.debug("DabService/startStationWithFocus: Focus granted, starting playback.");
					Handler handler = service.getDabHandler();
					if (handler != null) {
						// Message 6 asks the DAB thread to tune; arg1 carries the station index.
						Message message = handler.obtainMessage(6);
						message.arg1 = newIndex;
						handler.sendMessage(message);
					} else {
						AppLog.error("DabService/startStationWithFocus: dabHandler is null. Cannot start station.");
					}
				} else {
					AppLog.warn("DabService/startStationWithFocus: Audio focus DENIED. Playback aborted.");
				}
			} else {
				AppLog.error("DabService/requestFocus: audioManager is null");
				AppLog.warn("DabService/startStationWithFocus: Audio focus DENIED. Playback aborted.");
			}

		} else {
			// service is not ready
			AppLog.error("PlayerActivity/playStation: Unable to play - DabService is null");
		}

		// store play index to remember for next application start
		AppSettings.store.putInt("current_playing", currentIndex);
	}

	/**
	 * Shows the slideshow page of the given station index.
	 *
	 * @param newIndex The station index to show.
	 */
	public final void selectStationPage(final int newIndex) {
		stationPager.setCurrentItem(newIndex, false);

		// clear the slideshow image unless a restored image is pending
		if ((motPath == null) || motPath.isEmpty()) {
			if (this.slideshowAdapter != null) {
				this.slideshowAdapter.setSlideshow(null, -1);
			}
			slideshowPath = "";
			this.slideshowDrawable = null;
		}
		motPath = "";

	}

	/**
	 * Select the next station, or the next preset while a preset is playing.
	 */
	public final void nextStation() {
		if (!connectingDialog.isShowing() && stationCount > 0) {
			PresetState nav = stationNav;
			List list = stations;
			List favorites = presetList;
			int index = currentIndex;
			int preset = playingPreset;
			ActivityRef ref = (ActivityRef) nav.target;
			if (list != null && !list.isEmpty()) {
				int size = list.size();
				if (preset != 0 && favorites != null && !favorites.isEmpty()) {
					int position = favorites.indexOf(list.get(index));
					if (position != -1) {
						// Wraps from the last preset to the first; position 4 of 5 gives 0.
						int favorite = ((DabSubChannelInfo) favorites.get((favorites.size() + position + 1) % favorites.size())).mFavorite;
						ref.activity.playPreset(favorite);
						return;
					}
				} else {
					// Wraps from the last station to the first; index 9 with 10 stations gives 0.
					int next = (index + size + 1) % size;
					ref.activity.playStation(next);
				}
			}
		}
	}

	/**
	 * Shows the preset page containing the given preset.
	 */
	public final void selectPresetPage(int favorite, boolean slideToItem) {

		// don't use pager if the index is not inside the number of pages
		if (detailPager.getCurrentItem() < (presetPages + 2)) {

			// select the page
			AppLog.debug("PlayerActivity/selectPresetPage: current page=" + detailPager.getCurrentItem());
			int pageIndex = presetPagerAdapter.selectFavorite(favorite);

			// no sliding while the bars are hidden
			boolean barsHidden = playerControls.barsHidden;
			// Slides only when asked and the bars are visible; otherwise it jumps without
			// animation.
			detailPager.setCurrentItem(pageIndex, slideToItem && !barsHidden);
			return;

		}
		presetPagerAdapter.selectFavorite(favorite);
	}

	/**
	 * Handler for the Activity, see Activity.onCreate
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view model survives recreation. Index, DLS text, slideshow path and bars state come
		// back from what onSaveInstanceState stored there.
		sessionState = new ViewModelProvider(this).get(PlayerViewModel.class);
		currentIndex = sessionState.selectedIndex;
		dlsText = sessionState.dlsText;
		motPath = sessionState.slideshowPath;
		restoredBarsHidden = sessionState.barsHidden;
		// On recreation the preset comes from the saved bundle; on a cold start it comes from the
		// preferences, and only then is the start-in-background extra read.
		if (savedInstanceState != null) {
			playingPreset = savedInstanceState.getInt("isPlayingPreset", 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
				WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			}
		} else {
			playingPreset = ((SharedPreferences) AppSettings.store.prefs).getInt("current_playing_preset", 0);
			startInBackground = getIntent().getBooleanExtra("StartInBackground", false);
		}
		dlsDuration = AppSettings.store.getInt("dlsPopupDuration");
		// 24000 is the setting's top value and is treated as unlimited (-1).
		if (dlsDuration == 24000) {
			dlsDuration = -1;
		}

		String colorPalette = AppSettings.store.getString("theme");
		AppLog.applyTheme(this, colorPalette);

		setContentView(R.layout.activity_player);
		rootLayout = findViewById(R.id.reLay);

		topLayout = findViewById(R.id.toplayout);
		playerControls = new PlayerOverlayController(this, rootLayout, this);
		// restoredBarsHidden holds the saved bars-hidden state. Bars stay hidden only in landscape and
		// are always shown in portrait.
		boolean hideBars = restoredBarsHidden;
		boolean isLandscape = playerControls.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (hideBars && isLandscape) {
			playerControls.barsHidden = true;
			playerControls.topLayout.setVisibility(View.GONE);
			// The bottom layout is the other part of the bars (PlayerOverlayController.animateBars).
			playerControls.bottomLayout.setVisibility(View.GONE);
		} else {
			playerControls.barsHidden = false;
			playerControls.topLayout.setVisibility(View.VISIBLE);
		}
		playerControls.setupBars(AppSettings.store.getBoolean("menuTop"));
		playerControls.updateDlsView(AppSettings.store.getBoolean("dlsTop"));
		// The preference is in seconds; for example 5 gives 5000 ms.
		playerControls.hideDelayMs = AppSettings.store.getInt("hidePresets") * 1000L;
		playerControls.scheduleHide();
		if (dlsText != null && !dlsText.isEmpty()) {
			TextView dlsView = playerControls.dlsScrollView;
			if (dlsView != null) {
				dlsView.setText(dlsText);
			}
		}
		activityRef = new ActivityRef(this);
		PlayerActivityListener insetsListener = new PlayerActivityListener(this, 0);
		ViewCompat.setOnApplyWindowInsetsListener(rootLayout, insetsListener);

		// launchers for activity results
		logoImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PlayerActivityListener(this, 2));
		logoPackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PlayerActivityListener(this, 3));

		// the context used during this activity
		appContext = getApplicationContext();

		pendingRecreate = false;

		prevButton = findViewById(R.id.bt_prev);
		nextButton = findViewById(R.id.bt_next);

		// Set touch listeners after views are found
		if (prevButton != null && nextButton != null) {
			View.OnTouchListener rootTouchListener = new PlayerClickListener(this, appContext, 0);
			rootLayout.setOnTouchListener(rootTouchListener);

			View.OnTouchListener btnTouchListener = new PlayerClickListener(this, appContext, 1);
			prevButton.setOnTouchListener(btnTouchListener);
			nextButton.setOnTouchListener(btnTouchListener);
		} else {
			AppLog.error("PlayerActivity/setupTouchListeners: btnPrev or btnNext is NULL. Check R.id.bt_prev/bt_next in layout.");
		}

		// navigation between stations and presets
		ActivityRef navRef = new ActivityRef(this);
		// presetsPerPage is read from the preferences only further down, so stationNav gets the
		// field's initial value of 6 here. Moving the preference read above this line would change
		// the value stored.
		// The page size of the long-press jumps is set again once the preference is read below.
		int perPage = presetsPerPage;
		PresetState nav = new PresetState();
		nav.value = 6;
		nav.content = new ArrayList<>();
		nav.target = navRef;
		nav.value = perPage;
		stationNav = nav;

		stationPager = findViewById(R.id.station_vp);
		// disable finger scroll
		stationPager.setUserInputEnabled(false);
		PlayerPageListener pageListener = new PlayerPageListener(this);
		stationPager.registerOnPageChangeCallback(pageListener);

		// get number of presets and calculate number of presetpages
		String presetSize = ((SharedPreferences) AppSettings.store.prefs).getString("presetsPerPage", "6");
		// Throws NumberFormatException if the stored value is not a number.
		presetsPerPage = Integer.parseInt(presetSize);
		presetPages = AppSettings.store.getInt("presetPages");
		// At least one preset page is always kept.
		if (presetPages == 0) {
			presetPages = 1;
		}
		// A long press on prev/next jumps by the preset pages as the preference sizes them.
		stationNav.value = presetsPerPage;
		ServiceHandle pagerConfig = new ServiceHandle();
		pagerConfig.lastIndex = -1;
		pagerConfig.owner = this;
		this.slideshowAdapter = new ChannelListAdapter(this, pagerConfig);
		stationPager.setAdapter(this.slideshowAdapter);


		// selection of preset
		this.resizableLayout = findViewById(R.id.resizableLayout);
		detailPager = this.resizableLayout.getViewPager();
		this.resizableLayout.setOnPagerResizeListener(new PlayerActivityListener(this, 1));
		PageCallbackDispatcher pageCallback = new PageCallbackDispatcher(1, this);
		detailPager.registerOnPageChangeCallback(pageCallback);

		ActivityRef presetTuner = new ActivityRef();
		presetTuner.activity = this;
		presetPagerAdapter = new PresetPagerAdapter(this, presetTuner, this.presetPages);
		detailPager.setAdapter(presetPagerAdapter);


		tabLayout = findViewById(R.id.tabLayout);

		// Needs detailPager to have its adapter already, otherwise the mediator setup throws
		// IllegalStateException.
		setupTabMediator();

		// Valid preset numbers run from 1 to presetPages × presetsPerPage, for example 1 to 12
		// with 2 pages of 6. Otherwise page 1 is shown.
		boolean hasPresets = playingPreset > 0 && playingPreset <= presetPages * presetsPerPage;
		if (hasPresets) {
			int pageIndex = presetPagerAdapter.selectFavorite(playingPreset);
			detailPager.setCurrentItem(pageIndex, false);

		} else {
			detailPager.setCurrentItem(1, false);
		}

		// manage layout of the station list view
		updateStationVisibility(detailPager.getCurrentItem());

		// show the connecting dialog
		String connectingStr = getString(R.string.Connecting);
		connectingDialog = new MessageDialog(this, connectingStr);
		connectingDialog.progressBar.setVisibility(View.VISIBLE);

		this.serviceIntent = new Intent(this, DabService.class);
		// Started as a foreground service as well as bound, so the service keeps running after
		// this activity unbinds.
		startForegroundService(serviceIntent);
		bindService(this.serviceIntent, this, Context.BIND_AUTO_CREATE);
		IntentFilter usbDetachFilter = new IntentFilter();
		usbDetachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered on the application context; onDestroy unregisters it on that same context.
		appContext.registerReceiver(usbDetachReceiver, usbDetachFilter);

		this.logoDb = DabDatabase.get(this);

		// get preferences
		this.showSlideshow = AppSettings.store.getBoolean("showSlideshow");

		// Must come after the slideshow adapter is created above, because showMotImage returns
		// early while that adapter is null.
		if (motPath != null && !motPath.isEmpty()) {
			showMotImage(motPath);
		}

		getOnBackPressedDispatcher().addCallback(this, new PlayerBackCallback(this, 1));
		playerHandlerRef = new WeakReference<PlayerMessageHandler>(playerHandler);

		visualView = findViewById(R.id.visual);

		String visualName = AppSettings.store.getString("visualization");
		if (!"none".equals(visualName)) {
			visualView.setVisibility(View.VISIBLE);
			visualView.setVisualization(visualName);
		}

		// check if we should show a donation dialog first
		if (!AppLog.isSupporter()) {
			ActivityRef donateRef = activityRef;
			PlayerActivity activity = donateRef.activity;
			// Counted on every onCreate, including recreations after configuration changes.
			int startCounter = AppSettings.store.getInt("startCounter") + 1;
			AppSettings.store.putInt("startCounter", startCounter);
			int donateAfterStarts = AppSettings.store.getInt("donateAfterStarts");
			// For example, with a threshold of 10 the dialog first appears on the 10th creation; a
			// threshold of 0 shows it every time.
			if (startCounter >= donateAfterStarts) {
				DonateListener listener = new DonateListener(donateAfterStarts, donateRef);
				String supportTitle = activity.getString(R.string.SupportMe);
				MessageDialog donateDialog = new MessageDialog(false, activity, supportTitle, listener);
				donateDialog.setPositiveButton(activity.getString(R.string.ok));
				donateDialog.setNegativeButton(activity.getString(R.string.maybe_later));
				donateDialog.setMessage(activity.getString(R.string.DonateText));
				Drawable qrCode = activity.getDrawable(R.drawable.qrcode);
				ImageView imageView = donateDialog.imageView;
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageDrawable(qrCode);
				String donateClick =
						activity.getString(R.string.DonateClick);
				String donateUrl = activity.getString(R.string.DonateUrl);
				donateDialog.imageView.setOnClickListener(new ClickAction(donateDialog, donateUrl, 0));
				View linkView = donateDialog.linkView;
				donateDialog.linkView.setText(donateClick);
				linkView.setOnClickListener(new ClickAction(donateDialog, donateUrl, 1));
				linkView.setVisibility(View.VISIBLE);
				donateDialog.show();
			}
		}

		// check if permission is granted to create notifications
		// and to hear phone calls (the service's phone-state receiver pauses the radio for them)
		if (appContext.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE}, 4712);
		} else if (appContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 4712);
		}

		// Unregistered in onDestroy.
		prefsListener = new SettingsListener(0, this);
		((SharedPreferences) AppSettings.store.prefs).registerOnSharedPreferenceChangeListener(prefsListener);
	}

	/**
	 * Shows or hides the menu bars.
	 */
	public final void setControlsHidden(boolean hide) {
		playerControls.animateBars(hide);
	}

	/**
	 * (Re)attaches the tab layout to the preset pager.
	 */
	public final void setupTabMediator() {
		// Detaches the previous mediator's observer and listeners so recreating it does not leave
		// duplicate callbacks on the tab layout and pager.
		if (tabMediator != null) {
			tabMediator.detach();
		}
		tabMediator = new TabLayoutMediator(tabLayout, detailPager, new PlayerActivityListener(this, 4));
		tabMediator.attach();
		tabLayout.setScrollPosition(detailPager.getCurrentItem(), 0f, true);

		// darstellung der indikatoren zum scrollen
		tabLayout.getTabAt(0).view.setVisibility(View.GONE);
		// Hides the views of the first and last tabs. At least one tab must exist, or getTabAt
		// returns null and this throws.
		tabLayout.getTabAt(tabLayout.getTabCount() - 1).view.setVisibility(View.GONE);
	}

	/**
	 * Called when the service is connected
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {

		// The binder must be a DabServiceBinder, which means a local binding.
		DabServiceBinder serviceBinder = (DabServiceBinder) binder;
		AppLog.debug("server getservice");

		// get the service
		this.dabService = serviceBinder.service;

		AppLog.debug("PlayerActivity/onServiceConnected: DAB service connected");

		// set the handler which will receive the events
		DabService service = this.dabService;
		PlayerMessageHandler handler = this.playerHandler;
		AppLog.debug("DabService/setPlayerHandler");
		// Events from the service and its running DAB thread now go to this activity's handler.
		service.playerActivityHandler = handler;
		DabThread currentThread = service.dabThread;
		if (currentThread != null) {
			currentThread.uiHandler = handler;
		}

		// set USB device
		UsbDevice device = this.usbDevice;
		AppLog.debug("DabService/setUsbDevice");
		service.usbDevice = device;
		service.setForegroundRunning(true);

		// start the DAB thread
		Thread thread = service.dabThread;
		// The DAB thread is started only once; a live thread is kept.
		if (thread != null && thread.isAlive()) {
			AppLog.debug("DabService/startDabThread: already running");
		} else {
			AppLog.debug("DabService/startDabThread: start");
			// usbDevice is filled in onResume. If it is still null when the service connects, the
			// service stops itself.
			if (service.usbDevice != null) {
				Context serviceContext = service.getApplicationContext();
				Handler eventHandler = service.playerActivityHandler;
				UsbDevice serviceDevice = service.usbDevice;
				service.getApplicationContext();
				DabEventListener transport = new DabEventListener();
				transport.device = serviceDevice;
				serviceDevice.getDeviceName();
				DabThread dabThread = new DabThread();
				dabThread.serviceId = -1;
				dabThread.stationIndex = -1;
				dabThread.startTime = 0L;
				dabThread.scanning = false;
				dabThread.paused = false;
				dabThread.triedFrequencies = new HashSet<>();
				dabThread.timeoutStart = 0L;
				dabThread.currentStation = null;
				dabThread.serviceFollowing = false;
				dabThread.switching = false;
				dabThread.hasAlternatives = false;
				dabThread.ready = false;
				dabThread.playing = false;
				dabThread.switchTarget = new DabSubChannelInfo();
				dabThread.stations = new ArrayList<>();
				dabThread.counter = 0;
				dabThread.lock = new Object();
				dabThread.linkHome = null;
				dabThread.lastIndex = 0;
				dabThread.scanner = new ChannelScanner(dabThread);
				dabThread.dataListener = new DataListener(dabThread);
				dabThread.eventListener = new EventListener(dabThread);
				dabThread.context = serviceContext;
				dabThread.uiHandler = eventHandler;
				dabThread.usbDevice = transport;
				dabThread.active = false;
				DabDatabase logoStore = new DabDatabase();
				logoStore.context = serviceContext;
				logoStore.openDatabase();
				dabThread.database = logoStore;
				dabThread.radio = new RadioImpl();
				service.dabThread = dabThread;
				dabThread.start();
			} else {
				AppLog.debug("DabService/startDabThread: mUsbDevice=null");
				Toast.makeText(service, "USB device not set - stop service", Toast.LENGTH_LONG).show();
				service.stopDabService();
			}
		}

		// get handler for communication
		this.dabHandler = this.dabService.getDabHandler();
		new Thread(new SearchDabTask(this, 2)).start();
	}

	/**
	 * Handler for the Activity, see Activity.onResume
	 *
	 */
	@Override
	public final void onResume() {
		AppLog.debug("PlayerActivity/onResume");
		super.onResume();

		// check if recreate() needed
		if (pendingRecreate) {
			pendingRecreate = false;
			recreate();
		}

		// reload last played station on startup
		if (currentIndex == -1) {
			currentIndex = ((SharedPreferences) AppSettings.store.prefs).getInt("current_playing", 0);
			selectStationPage(currentIndex);
		}

		// set handler of this activity to the service to get all dabThread messages
		DabService service = dabService;
		// Takes the service events back after another screen may have taken them.
		if (service != null) {
			AppLog.debug("DabService/setPlayerHandler");
			service.playerActivityHandler = playerHandler;
			DabThread thread = service.dabThread;
			if (thread != null) {
				thread.uiHandler = playerHandler;
			}
		}

		usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
		// Only the first device whose vendor and product IDs are in the list is considered. If
		// permission is missing, usbDevice keeps its previous value and the loop still stops.
		for (UsbDevice currentDevice : usbManager.getDeviceList().values()) {
			if ((currentDevice.getVendorId() == 0x16c0 && currentDevice.getProductId() == 0x05dc) ||
					(currentDevice.getVendorId() == 0x187F && currentDevice.getProductId() == 0x0600) ||
					(currentDevice.getVendorId() == 0x187F && currentDevice.getProductId() == 0x0800) ||
					(currentDevice.getVendorId() == 0x187F && currentDevice.getProductId() == 0x0802) ||
					(currentDevice.getVendorId() == 0x187F && currentDevice.getProductId() == 0x0700) ||
					(currentDevice.getVendorId() == 0x1A86 && currentDevice.getProductId() == 0x5537) ||
					(currentDevice.getVendorId() == 0x16c0 && currentDevice.getProductId() == 0x05dc)) {
				if (usbManager.hasPermission(currentDevice)) {
					this.usbDevice = currentDevice;
				}
				break;
			}
		}

		// A start in the background returns before resumed is set, so DLS overlays and the
		// neighbour popup keep appearing as if the activity were hidden.
		if (startInBackground) {
			AppLog.debug("PlayerActivity/onResume: moveTaskToBack");
			moveTaskToBack(true);
			startInBackground = false;
			return;
		}
		resumed = true;

		// The DLS overlay is not needed while the player is visible.
		FloatingDialog overlay = FloatingDialog.instance;
		if (overlay != null) {
			overlay.hide(true);
		}

		// start visualization
		if (!"none".equals(AppSettings.store.getString("visualization"))) {
			VisualizerRenderer renderer = TextureViewViz.renderer;
			if (renderer != null) {
				// The render thread is started only once a surface exists; without one the
				// renderer stays paused.
				if (renderer.surface != null) {
					renderer.paused = false;
					Thread renderThread = renderer.thread;
					if (renderThread == null || !renderThread.isAlive()) {
						Log.d("MusicViz", "VisualizerRenderer: start thread");
						(renderer.thread = new Thread(renderer)).start();
					}
				} else {
					renderer.paused = true;
				}
			}

			// set transparency of the slideshow
			ChannelListAdapter adapter = this.slideshowAdapter;
			// The preference is a percentage; for example 30 gives an alpha of 0.7.
			float slideTrans = AppSettings.store.getInt("slideshowTransparency") / 100f;
			float alpha = 1.0f - slideTrans;
			if (adapter.alpha != alpha) {
				adapter.alpha = alpha;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Called when the service is disconnected
	 *
	 * @see ServiceConnection#onServiceDisconnected
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {

		AppLog.debug("PlayerActivity/onServiceDisconnected: DAB service disconnected");

		// clear the service
		this.dabService = null;
	}

	/**
	 * Called when the activity is no more visible to the user
	 */
	@Override
	public final void onStop() {
		super.onStop();
		AppLog.debug("PlayerActivity/onStop");

		// stop visualization
		if (visualView != null) {
			TextureViewViz.stopRendering();
		}
	}


	@Override
	public final void onPause() {
		AppLog.debug("PlayerActivity/onPause");
		super.onPause();
		// Must be cleared before showDlsOverlay below, because that method shows nothing while
		// resumed is true.
		resumed = false;

		// store the preset and show the DLS overlay while in background
		AppSettings.store.putInt("current_playing_preset", playingPreset);
		// 0 means the DLS popup is switched off.
		if (dlsDuration == 0) {
			return;
		}
		// With no DLS text, the station label is shown instead.
		if ("".equals(dlsText)) {
			if ((null != stations) && (currentIndex < stations.size())) {
				DabSubChannelInfo dabs = (DabSubChannelInfo) stations.get(currentIndex);
				String dls = dabs.mLabel;
				if ((dls != null) && !"".equals(dls)) {
					showDlsOverlay(dls);
				}
			}
		} else {
			showDlsOverlay(dlsText);
		}
	}

	/**
	 * Selects the previous station after a short delay; repeated presses restart the delay.
	 */
	public final void schedulePrevious() {
		Handler handler = this.stepHandler;
		if (handler != null) {
			// Cancelling the pending message collapses quick repeated presses into one step after
			// 150 ms without a press. Next and previous share message code 1, so either one
			// cancels the other.
			handler.removeMessages(1);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = new SearchDabTask(this, 1);
			handler.sendMessageDelayed(msg, 150L);
			return;
		}
		previousStation();
	}

	/**
	 * Selects the next station after a short delay; repeated presses restart the delay.
	 */
	public final void scheduleNext() {
		Handler handler = this.stepHandler;
		if (handler != null) {
			// Same message code as schedulePrevious, so a pending previous step is dropped here
			// too.
			handler.removeMessages(1);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = new SearchDabTask(this, 0);
			handler.sendMessageDelayed(msg, 150L);
			return;
		}
		nextStation();
	}

	/**
	 * Called if key is dispatched
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		AppLog.debug("PlayerActivity/onKeyUp: key event=" + keyCode);

		// check if shift is pressed
		final boolean prev = ((event != null) && (event.isShiftPressed()));

		switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				// next station
				scheduleNext();
				return true;

			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				// previous station
				schedulePrevious();
				return true;

			case KeyEvent.KEYCODE_BACK:
				// button back
				// do we have to terminate when the back key is pressed
				if (AppSettings.store.getBoolean("finishBack")) {
					Toast.makeText(this.appContext, "Bye bye", Toast.LENGTH_SHORT).show();
					finishTheApp();
				} else {
					// Unless finishBack is set, Back keeps the app running in the background.
					moveTaskToBack(true);
				}
				return true;
			case KeyEvent.KEYCODE_TAB:
				Toast.makeText(appContext, "PlayerActivity: onKeyUp tab " + ((prev) ? -1 : +1), Toast.LENGTH_SHORT).show();
				return true;
		}
		return false;
	}

	/**
	 * Set new DLS text
	 */
	public final void scrollDlsLabel(String labelText) {

		// null is treated as an empty text; empty text hides the overlay instead of showing it.
		if (labelText == null) {
			labelText = "";
		}
		dlsText = labelText;
		TextView dlsView = playerControls.dlsScrollView;
		if (dlsView != null) {
			dlsView.setText(labelText);
		}

		// set new string
		if (!"".equals(dlsText)) {
			showDlsOverlay(dlsText);
			return;
		}
		FloatingDialog overlay = FloatingDialog.instance;
		if (overlay != null) {
			overlay.hide(true);
		}
	}

	/**
	 * Shows the DLS overlay with the station logo or slideshow image.
	 */
	public final void showDlsOverlay(String dlsText) {

		if (isFinishing() || isDestroyed()) {
			return;
		}

		// no overlay while the activity is visible or the popup is switched off
		if (dlsDuration == 0 || resumed) {
			FloatingDialog overlay = FloatingDialog.instance;
			if (overlay != null) {
				overlay.hide(true);
			}
			return;
		}

		// Image priority: slideshow, then station logo, then the app drawable. The drawable must
		// be a bitmap resource for the cast to hold.
		BitmapDrawable badge = slideshowDrawable;
		if (badge == null) {
			DabSubChannelInfo dabs = null;
			if ((stations != null) && (currentIndex >= 0) && (currentIndex < stations.size())) {
				dabs = (DabSubChannelInfo) stations.get(currentIndex);
			}
			if (dabs != null) {
				badge = logoDb.getLogo(dabs.mSID, dabs.mECC, null);
			}
		}
		if (badge == null) {
			badge = (BitmapDrawable) appContext.getDrawable(R.drawable.dabdream);

		}

		int duration = dlsDuration;
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// The overlay is a static singleton created with the first activity that shows it.
		if (FloatingDialog.instance == null) {
			FloatingDialog.instance = new FloatingDialog(this);
		}
		FloatingDialog overlay = FloatingDialog.instance;
		TextView textView = overlay.textView;
		AppLog.debug("OverlayDls/showDls: duration=" + duration);
		PresetState oldTimer = overlay.hideTimer;
		if (oldTimer != null) {
			HideRunnable pending = (HideRunnable) oldTimer.content;
			if (pending != null) {
				((Handler) oldTimer.target).removeCallbacks(pending);
			}
			// Unlimited duration drops the timer so the overlay stays until hidden.
			if (duration == -1) {
				overlay.hideTimer = null;
			}
		}
		// A new hide timer is built only when the duration changed; with the same duration the
		// existing timer is reused. -1 (unlimited) leaves no timer and 0 hides the overlay.
		if (duration != -1 && duration != overlay.duration && duration != 0) {
			PresetState newTimer = new PresetState();
			newTimer.target = new Handler(Looper.getMainLooper());
			newTimer.value = duration;
			overlay.hideTimer = newTimer;
		} else if (duration == 0) {
			overlay.hide(true);
			return;
		}
		overlay.duration = duration;
		overlay.logoView.setImageDrawable(badge);
		textView.setText(dlsText);
		textView.setSelected(true);
		// While the user has hidden the overlay, text and logo are still updated but it is not
		// shown again.
		if (overlay.hideRunnable != null) {
			AppLog.debug("OverlayDls: Temporary hidden by user. Data updated, will show when timer expires.");
			return;
		}
		overlay.show();
		PresetState hideTimer = overlay.hideTimer;
		if (hideTimer != null) {
			// The timer restarts on every update, so the overlay stays up for the set duration
			// after the last text change.
			hideTimer.start();
		}
	}


	/**
	 * Show the image at the Player view
	 */
	public final void showMotImage(String path) {

		// The path is kept even if nothing is drawn, so onSaveInstanceState can restore it.
		slideshowPath = path;

		// ensure that our adapter is ready
		if (slideshowAdapter == null) {
			AppLog.warn("PlayerActivity/showMotImage: Adapter not ready yet!");
			return;
		}

		// if path is empty, clear the image
		if (path.isEmpty()) {
			slideshowAdapter.setSlideshow(null, -1);
			slideshowDrawable = null;
			return;
		}

		// skip if slideshow display is off
		if (!showSlideshow) {
			return;
		}

		// open the motfile
		File motFile = new File(appContext.getFilesDir(), path);
		if (motFile.exists()) {

			Bitmap slideBmp = BitmapFactory.decodeFile(motFile.getAbsolutePath());
			if (slideBmp != null) {
				this.slideshowDrawable = new BitmapDrawable(getResources(), slideBmp);
				slideshowAdapter.setSlideshow(this.slideshowDrawable, currentIndex);
				return;
			}
		}

		// mot file does not exist or decode error
		AppLog.error("PlayerActivity/showMotImage: not found file=" + motFile.getAbsolutePath());
	}


	public Toast mFollowToast;


	/**
	 * Shows or hides the service following hint.
	 */
	public final void toggleServiceFollowing(String serviceName, boolean isServiceFollowing) {

		if (!isServiceFollowing) {
			if (mFollowToast != null)
				mFollowToast.cancel();
		} else {
			if ((serviceName != null) && serviceName.length() > 0) {
				try {
					int sid = Integer.parseInt(serviceName);
					ChannelLabels.labelFor(sid);
				} catch (NumberFormatException e) {
					// not a numeric service id
				}
			}

			String message = getResources().getString(R.string.ServiceFollowingExec);

			// show a small toast about service following on
			if (mFollowToast == null) {
				mFollowToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
			} else {
				mFollowToast.setText(message);
			}
			// The toast is shown only while the activity is in the foreground.
			if (resumed) {
				mFollowToast.show();
			} else {
				mFollowToast.cancel();
			}
		}
	}

	/**
	 * start the playing
	 */
	public final void playAfterInit(boolean alreadyPlaying) {
		// Set first so onClick accepts input from now on.
		ready = true;
		if (stationCount <= 0) {
			showScanRequired();
			return;
		}

		// reset currentIndex if not in range
		if ((stationCount - 1) < currentIndex) {
			currentIndex = 0;
		}

		// start station playback unless it already plays
		if (!alreadyPlaying) {
			AppLog.debug("PlayerActivity/playAfterInit: play station after PLAYERMSG_DAB_THREAD_INITIALIZED or PLAYERMSG_SCAN_FINISHED");
			playStation(currentIndex);
		}

		// Read current station infos
		DabSubChannelInfo currentStation = (DabSubChannelInfo) stations.get(currentIndex);

		// Check if preset should be started
		if (currentStation != null && currentStation.mFavorite != 0 &&
				playingPreset != 0 && currentStation.mFavorite <= (presetPages * presetsPerPage)) {

			// select the preset(this already makes it visible)
			playingPreset = currentStation.mFavorite;
			selectPresetPage(currentStation.mFavorite, false);

		} else {
			// set index to default
			playingPreset = 0;
			// If we are not playing a preset, update the Adapter's highlight
			presetPagerAdapter.setHighlightedIndex(currentIndex);
		}
		playerControls.scheduleHide();
		AppLog.debug("PlayerActivity/playAfterInit: isPlayingPreset=" + playingPreset);
	}

	/**
	 * Sends a command to the DAB thread.
	 *
	 * @param mode command for the DAB thread
	 */
	public final void sendDabMessage(LogoMode mode) {

		// dabService must be connected here; it is dereferenced without a check.
		if (this.dabHandler == null) {
			this.dabHandler = this.dabService.getDabHandler();
		}

		scrollDlsLabel("");

		Message msg = this.dabHandler.obtainMessage();
		// send it to the message handler
		msg.what = 3;
		msg.arg1 = 0;
		msg.obj = mode;

		// we clear the count of stations since the count will be different
		if ((mode != LogoMode.LOGO) && (mode != LogoMode.SF_SYNC)) {
			stationCount = 0;
		}

		this.dabHandler.sendMessage(msg);

	}

	@Override
	public final void finish() {
		// Finishing always removes the task as well.
		super.finishAndRemoveTask();
	}

	/**
	 * Handler for the Activity, see Activity.onDestroy
	 */
	@Override
	public final void onDestroy() {
		AppLog.debug("PlayerActivity/onDestroy");

		if (prefsListener != null) {
			((SharedPreferences) AppSettings.store.prefs).unregisterOnSharedPreferenceChangeListener(prefsListener);
		}

		try {
			// unbind from service
			unbindService(this);
		} catch (Exception e) {
			AppLog.error("Error unbinding service: " + e.getMessage());
		}

		// unregister usb device detach event
		if (appContext != null && usbDetachReceiver != null) {
			appContext.unregisterReceiver(usbDetachReceiver);
		}

		DabDatabase store = this.logoDb;
		if (store != null) {
			// Synchronised on the store object; the database field is set to null once closed.
			synchronized (store) {
				if (store.openLogoDatabase().isOpen()) {
					AppLog.debug("LogoDb: db closed");
					store.openLogoDatabase().close();
					store.database = null;
				}
			}
		}

		playerHandlerRef = null;

		// A player that is only recreated stops its sun tracking too; the new one starts its own.
		if (this.sunriseSunset != null) {
			this.sunriseSunset.disableAuto();
			this.sunriseSunset = null;
		}

		// stop the service if finishing
		if (this.isFinishing()) {
			this.finishTheApp();
		}
		super.onDestroy();
	}

	/**
	 * Terminate the app: hides the overlay, stops the service and removes the task.
	 */
	public final void finishTheApp() {

		AppLog.debug("PlayerActivity/finishTheApp: Executing final shutdown sequence...");

		FloatingDialog overlay = FloatingDialog.instance;
		if (overlay != null) {
			overlay.hide(true);
		}

		// Force the Service to stop itself.
		Intent stopIntent = new Intent(this, DabService.class);
		stopIntent.setAction("STOP_SERVICE");
		// The STOP_SERVICE action goes through startForegroundService so it reaches the service.
		startForegroundService(stopIntent);

		if (this.sunriseSunset != null) {
			this.sunriseSunset.disableAuto();
			this.sunriseSunset = null;
		}

		super.finishAndRemoveTask();
	}


	/**
	 * Updates the signal icon and starts a worker that tunes after the given delay.
	 *
	 * @param signal  value passed to the signal icon.
	 * @param delayMs timeout in ms before tuning should take place.
	 */
	public final void tuneAfterDelay(int signal, long delayMs) {

		PlayerOverlayController controls = this.playerControls;

		// interrupt if there is currently a pending worker
		Thread worker = controls.workerThread;
		// Interrupts the previous worker so only the latest request tunes.
		if (worker != null && worker.isAlive()) {
			controls.workerThread.interrupt();
		}

		controls.updateSignalIcon(signal, null);

		(controls.workerThread = new Thread(new TuneRunnable(controls, delayMs))).start();
	}

	/**
	 * Display control button
	 *
	 * @param v The view
	 */
	@Override
	public void onClick(View v) {


		AppLog.debug("PlayerActivity/onClick: view=0x" + Integer.toHexString(v.getId()));

		// Settings and exit work before playback is ready; every other control waits for ready.
		if (v.getId() == R.id.bt_settings) {
			// show settings page
			Intent intent = new Intent(appContext, SettingsActivity.class);
			startActivity(intent);
			return;
		}

		if (v.getId() == R.id.layExit) {
			// finish the app
			finishTheApp();
			return;
		}

		String str;
		// return if playback is not ready yet
		if (!this.ready) {
			str = getResources().getString(R.string.PleaseWait);
			Toast.makeText(appContext, str, Toast.LENGTH_LONG).show();
			return;
		}

		// scan required if we have no stations
		if (stationCount == 0 && v.getId() != R.id.layScan) {
			str = getResources().getString(R.string.scanfirst);
			Toast.makeText(appContext, str, Toast.LENGTH_SHORT).show();
			return;
		}

		// show the scan dialog
		if (v.getId() == R.id.layScan) {
			String[] scanModes = new String[2];
			ActivityRef ref = activityRef;
			ServiceDialogCallback scanListener = new ServiceDialogCallback(ref, 0);
			PlayerActivity activity = ref.activity;
			MessageDialog dialog = new MessageDialog(true, activity, activity.getString(R.string.scan_mode), scanListener);
			dialog.setNegativeButton(activity.getString(R.string.cancel));
			scanModes[0] = activity.getString(R.string.text_favo_scan);
			scanModes[1] = activity.getString(R.string.text_full_scan);
			DialogClickListener itemListener = new DialogClickListener(dialog, 2);
			dialog.builder.setItems(scanModes, itemListener);
			dialog.show();
			return;
		}

		// check if tap on Play icon
		if (v.getId() == R.id.signal_level) {

			// When stopped, a tap on the icon starts playback. When playing, message 23 asks for
			// service following on the current index.
			boolean playing = PlaybackMessage.getInstance().playing;
			if (!playing) {
				AppLog.debug("PlayerActivity/onClick: currently stopped, starting playback instead of service following");
				// tapping on the icon starts playback
				playStation(currentIndex);
				return;
			}
			// while playing, a tap starts service following
			AppLog.debug("PlayerActivity/onClick: service following");
			Message msg = dabHandler.obtainMessage();
			msg.what = 23;
			msg.arg1 = currentIndex;
			dabHandler.sendMessage(msg);
			return;
		}

		if (v.getId() == R.id.bt_prev) {
			schedulePrevious();
			return;
		}

		if (v.getId() == R.id.bt_next) {
			scheduleNext();
		}
	}

	/**
	 * @param newConfig the new configuration
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLog.debug("PlayerActivity/onConfigurationChanged");
		// A recreate is done at once only while resumed; otherwise onResume runs it.
		if (this.resumed) {
			recreate();
			return;
		}
		pendingRecreate = true;
	}

	public static WeakReference playerHandlerRef;

	/**
	 * The visualization view
	 */
	public static TextureViewViz visualView;
	public TabLayout tabLayout;
	public ViewPager2 detailPager;
	public ViewPager2 stationPager;
	public Button prevButton;
	public Button nextButton;

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the preset goes into the bundle; the rest goes into the view model, which onCreate
		// reads back.
		outState.putInt("isPlayingPreset", this.playingPreset);
		PlayerViewModel viewModel = this.sessionState;
		viewModel.selectedIndex = this.currentIndex;
		viewModel.dlsText = this.dlsText;
		viewModel.barsHidden = this.playerControls.barsHidden;
		viewModel.slideshowPath = this.slideshowPath;
	}

	/**
	 * ViewPager2 restores its saved page after onCreate without telling its page callbacks, so the
	 * top layout is set again for the page that now shows.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		updateStationVisibility(detailPager.getCurrentItem());
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 4711 is the location request made by startStopSunriseSunset. An empty result array
		// (request cancelled) does nothing.
		if (requestCode != 4711) {
			if (requestCode == 4713 && grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startStopSunriseSunset();
					return;
				}
				MessageDialog dialog = new MessageDialog(this, this.getString(R.string.Permission));
				dialog.setMessage("no storage");
				dialog.setPositiveButton(this.getString(R.string.ok));
				dialog.show();
				return;
			}
		} else if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startStopSunriseSunset();
				return;
			}
			MessageDialog dialog = new MessageDialog(this, this.getString(R.string.Permission));
			dialog.setMessage(this.getString(R.string.PermissionLocationHint));
			dialog.setPositiveButton(this.getString(R.string.ok));
			dialog.show();
		}
	}

	/**
	 * Plays the station stored as the given preset.
	 */
	public final void playPreset(int favorite) {
		Collection favorites = this.presetList;
		if (favorites != null) {
			List matches = (List) favorites.stream().filter(new FavoritePredicate(favorite)).collect(Collectors.toList());
			// Exactly one station must carry this preset number; none or duplicates only show the
			// hint.
			if (matches != null && matches.size() == 1) {
				this.playingPreset = favorite;
				this.selectPresetPage(favorite, true);
				// If the station is no longer in the list, indexOf gives -1 and playStation
				// rejects it with a log entry.
				this.playStation(this.stations.indexOf(matches.get(0)));
				return;
			}
		}
		Toast.makeText(this.appContext, this.appContext.getString(R.string.PresetLongPressHint), Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides the top layout while the station list page is shown.
	 */
	public final void updateStationVisibility(int pageIndex) {
		PresetPagerAdapter adapter = this.presetPagerAdapter;
		String pageLabel;
		if (pageIndex >= 0 && pageIndex < adapter.items.size()) {
			pageLabel = (String) adapter.items.get(pageIndex);
		} else {
			pageLabel = null;
		}
		// The page keys "s" and "fake_s" mark station list pages, on which the top layout is
		// hidden. An out-of-range index keeps it visible.
		boolean stationListPage = "s".equals(pageLabel) || "fake_s".equals(pageLabel);
		topLayout.setVisibility(stationListPage ? View.GONE : View.VISIBLE);
		// The top layout is part of the bars, so it also stays hidden while they are.
		if (playerControls.barsHidden) {
			topLayout.setVisibility(View.GONE);
		}
		if (stationListPage) {
			ResizableViewPagerLayout layout = this.resizableLayout;
			StationListHeightUpdater heightListener = layout.stationListHeightUpdater;
			if (heightListener != null) {
				heightListener.setStationListHeight(layout.getStationListFillHeight());
			}
		}
	}

	/**
	 * Starts or stops the sunrise/sunset tracking used for dimming and the automatic theme.
	 */
	public final void startStopSunriseSunset() {
		boolean dimSlideshow = AppSettings.store.getBoolean("dimSlideshow");
		String theme = AppSettings.store.getString("theme");
		boolean isAutoTheme = "g".equals(theme);
		// Tracking runs when slideshow dimming is on or the theme preference is "g"; otherwise it
		// is disabled and released.
		if (dimSlideshow || isAutoTheme) {
			if (this.sunriseSunset == null) {
				this.sunriseSunset = new SunriseSunsetController(this.appContext, new ActivityRef(this));
			}

			AppLog.debug("PlayerActivity/startStopSunriseSunset: enable (AutoTheme=" + isAutoTheme + ")");

			SunriseSunsetController controller = this.sunriseSunset;
			// Breaking out of this block skips the rest of the location setup but still runs the
			// auto-mode code below. initialized stays false, so the next call tries again.
			initialize: {
				if (!controller.initialized) {
					Context context = controller.context;
					ActivityRef listener = controller.listener;
					if (listener != null) {
						PlayerActivity activity = listener.activity;
						if (context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
							// Permissions are requested only while the activity is in the
							// foreground.
							if (activity.resumed) {
								activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 4711);
							}
						} else {
							controller.locationManager = (LocationManager) context.getSystemService("location");
							Criteria criteria = new Criteria();
							// Coarse accuracy matches the coarse location
							// permission checked above.
							criteria.setAccuracy(Criteria.ACCURACY_COARSE);
							criteria.setCostAllowed(false);
							controller.provider = controller.locationManager.getBestProvider(criteria, true);
							AppLog.debug("SunriseSunset/initialize: location provider: " + controller.provider);
							String provider = controller.provider;
							Location lastKnownLocation;
							if (provider != null) {
								lastKnownLocation = controller.locationManager.getLastKnownLocation(provider);
							} else {
								lastKnownLocation = null;
							}
							if (lastKnownLocation != null) {
								SunriseSunsetController.lastLocation = lastKnownLocation;
							}
							boolean hasGps = context.getPackageManager()
									.hasSystemFeature("android.hardware.location.gps");
							// Falls back to the last GPS fix only when the best provider found
							// nothing and is not GPS itself; that needs the fine location
							// permission.
							if (SunriseSunsetController.lastLocation == null && hasGps && !"gps".equals(controller.provider)) {
								if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
									if (activity.resumed) {
										activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
												4711);
									}
									break initialize;
								}
								SunriseSunsetController.lastLocation = controller.locationManager.getLastKnownLocation("gps");
							}
							if (SunriseSunsetController.lastLocation == null) {
								String updateProvider = controller.provider;
								if (updateProvider == null && hasGps && controller.locationManager.isProviderEnabled("gps")) {
									updateProvider = "gps";
								}
								if (updateProvider != null) {
									if ("gps".equals(updateProvider)
											&& context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
										AppLog.debug("SunriseSunset: GPS required for update but FINE permission missing.");
										if (activity.resumed) {
											activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
													4711);
										}
									} else {
										AppLog.debug("SunriseSunset/initialize: Requesting fresh location from ".concat(updateProvider));
										controller.locationManager.requestSingleUpdate(updateProvider, controller.locationListener, Looper.getMainLooper());
										// initialized is set only once a location request was
										// issued or no provider exists. A missing permission
										// leaves it false so a later call retries.
										controller.initialized = true;
									}
								} else {
									AppLog.debug("SunriseSunset/initialize: No location providers available.");
									controller.initialized = true;
								}
							} else {
								controller.initialized = true;
							}
						}
					}
				}
			}
			// The first enable creates the single-thread executor. Later calls cancel the pending
			// schedule and clear nextEvent so the next event is computed again.
			if (!controller.autoMode) {
				controller.autoMode = true;
				(controller.scheduler = Executors.newSingleThreadScheduledExecutor()).execute(new SunCheckTask(10, controller));
				AppLog.debug("SunriseSunset/enableAuto: Auto-mode enabled");
				return;
			}
			AppLog.debug("SunriseSunset/enableAuto: Already running. Forcing a schedule refresh.");
			Future scheduled = controller.scheduledTask;
			if (scheduled != null) {
				scheduled.cancel(false);
			}
			controller.lastState = null;
			ExecutorService executor = controller.scheduler;
			if (executor != null && !executor.isShutdown()) {
				controller.scheduler.execute(new SunCheckTask(10, controller));
			}
		} else {
			SunriseSunsetController controller = this.sunriseSunset;
			if (controller != null) {
				controller.disableAuto();
				this.sunriseSunset = null;
			}
		}
	}

	/**
	 * Updates the station info page, the media session and the notification.
	 */
	public final void notifyStationInfo(PlaybackMessage info) {
		PresetPagerAdapter adapter = presetPagerAdapter;
		// With null info the adapter is left unchanged, but info must not be null once the service
		// has a media session, since it is read below.
		if (info != null) {
			String label = info.station;
			adapter.stationLabel = label == null ? "" : label;
			String statusText = info.statusText;
			adapter.serviceFollowingText = statusText == null ? "" : statusText;
			// The SID is shown as four hex digits; for example 0xD210 gives "D210".
			adapter.sidText = String.format("%04X", Integer.valueOf(info.serviceId));
			int frequency = info.frequency;
			// Values above 99999999 are taken as Hz and scaled down. For example 227360000 becomes
			// 227360, shown as "227.360 MHz".
			if (frequency > 99999999) {
				frequency /= 1000;
			}
			if (frequency != 0) {
				String channel = ChannelLabels.labelFor(frequency);
				adapter.frequencyText = channel.concat(String.format(" - %,.3f MHz", frequency / 1000.0F));
			}
			String audioInfo = info.audioFormat;
			adapter.audioInfoText = audioInfo == null ? "" : audioInfo;
			String genre = info.pty;
			adapter.genreText = genre == null ? "" : genre;
			String ensemble = info.ensembleName;
			if (ensemble == null) {
				ensemble = "";
			}
			short ensembleId = info.ensembleId;
			if (ensembleId != 0) {
				// For example ensemble id 0x10BC gives "Name (10BC)".
				adapter.ensembleText = String.format("%s (%04X)", ensemble, ensembleId);
			} else {
				adapter.ensembleText = ensemble;
			}
			adapter.bitrateText = String.format("%d kbits/s", Integer.valueOf(info.bitrate));
			int sampleRate = info.sampleRate;
			if (sampleRate > 0) {
				// 48000 gives "48 kHz" and 22050 gives "22.1 kHz".
				if (sampleRate % 1000 == 0) {
					adapter.sampleRateText = String.format("%d kHz", Integer.valueOf(sampleRate / 1000));
				} else {
					adapter.sampleRateText = String.format("%,.1f kHz", Float.valueOf(sampleRate / 1000.0F));
				}
			}
			byte ecc = info.ecc;
			if (ecc != 0) {
				AppCompatActivity activity = adapter.activity;
				// lazily load the table of countries by ECC and country code
				if (PlaybackMessage.countries == null) {
					String[] stringArray = activity.getResources().getStringArray(R.array.country_array);
					PlaybackMessage.countries = new HashMap<>(stringArray.length);
					for (String entry : stringArray) {
						String[] parts = entry.split("\\|", 3);
						PlaybackMessage.countries.put(parts[0], parts[1]);
					}
				}
				int sid = info.serviceId;
				String country = "-";
				if (sid != 0 && info.ecc != 0) {
					// The key is the ECC in two hex digits plus the first hex digit of the SID;
					// for example ECC 0xE0 with SID 0xD210 gives "E0_D".
					String countryCode = Integer.toHexString(sid).substring(0, 1);
					String eccHex = String.format("%02X", Byte.valueOf(info.ecc));
					String countryName = (String) PlaybackMessage.countries.get((eccHex + "_" + countryCode).toUpperCase());
					if (countryName != null) {
						country = countryName;
					}
				}
				adapter.eccText = String.format("%02X (%s)", ecc, country);
			}
			int infoPage = adapter.items.indexOf("i");
			if (infoPage != -1) {
				adapter.notifyItemChanged(infoPage);
			}
		}
		DabService service = this.dabService;
		MediaSessionCompat session;
		if (service != null) {
			session = service.mediaSession;
		} else {
			session = null;
		}
		if (session != null) {
			AppLog.debug("PlayerActivity/notifyStationInfo: set mediaSession metadata playing=" + info.playing);
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(mediaMetadata);
			String label = info.station;
			builder.putString("android.media.metadata.ALBUM", label == null ? "" : label);
			String dataType;
			if (info.dlPlus) {
				dataType = "DL+";
			} else {
				dataType = "DLS";
			}
			builder.putString("METADATA_KEY_DAB_DATA_TYPE", dataType);
			StringBuilder subtitleBuilder = new StringBuilder().append(dataType).append(" - ");
			String ensemble = info.ensembleName;
			builder.putString("android.media.metadata.DISPLAY_SUBTITLE", subtitleBuilder.append(ensemble == null ? "" : ensemble).toString());
			String artist = info.artist;
			builder.putString("android.media.metadata.ARTIST", artist == null ? "" : artist);
			String trackTitle = info.track;
			builder.putString("android.media.metadata.TITLE", trackTitle == null ? "" : trackTitle);
			int trackNumber;
			if (playingPreset != 0) {
				trackNumber = playingPreset;
			} else {
				int index = info.stationIndex;
				// The track number is 1-based; index 4 gives 5 and -1 stays -1.
				trackNumber = index != -1 ? index + 1 : -1;
			}
			builder.putLong("android.media.metadata.TRACK_NUMBER", trackNumber);
			builder.putLong("android.media.metadata.NUM_TRACKS", info.numStations);
			String genre = info.pty;
			builder.putString("android.media.metadata.GENRE", genre == null ? "" : genre);
			Bitmap bitmap = info.getLogo(appContext, showSlideshow).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				// A mutable copy is handed to the session, separate from the logo bitmap.
				Bitmap albumArt = bitmap.copy(bitmap.getConfig(), true);
				builder.putBitmap("android.media.metadata.ALBUM_ART", albumArt);
			}
			session.setMetadata(mediaMetadata = builder.build());
			int state = info.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
			long elapsedRealtime = SystemClock.elapsedRealtime();
			session.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0F, elapsedRealtime)
					.setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY_PAUSE).build());
			DabService notifyService = this.dabService;
			if (notifyService.notificationBuilder != null) {
				boolean showSlides = AppSettings.store.getBoolean("showSlideshow");
				if (!"".equals(info.getNowPlaying())) {
					NotificationCompat.Builder titleBuilder = notifyService.notificationBuilder;
					String nowPlaying = info.getNowPlaying();
					titleBuilder.setContentTitle(nowPlaying);
				} else {
					NotificationCompat.Builder titleBuilder = notifyService.notificationBuilder;
					String packageName = notifyService.getPackageName();
					int identifier;
					try {
						identifier = notifyService.getResources().getIdentifier("app_name", "string", packageName);
					} catch (Exception e) {
						e.printStackTrace();
						identifier = -1;
					}
					CharSequence appName = notifyService.getText(identifier);
					titleBuilder.setContentTitle(appName);
				}
				NotificationCompat.Builder textBuilder = notifyService.notificationBuilder;
				String stationLabel = info.station;
				String contentText = stationLabel != null ? stationLabel : "";
				textBuilder.setContentText(contentText);
				NotificationCompat.Builder iconBuilder = notifyService.notificationBuilder;
				Bitmap largeIcon = info.getLogo(notifyService.getApplicationContext(), showSlides).getBitmap();
				if (largeIcon != null) {
					// scale down the large icon on older releases
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
						Resources resources = notifyService.getResources();
						int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
						int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
						if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
							double width = maxWidth;
							double scale = Math.min(width / Math.max(1, largeIcon.getWidth()),
									(double) maxHeight / Math.max(1, largeIcon.getHeight()));
							largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) Math.ceil(largeIcon.getWidth() * scale),
									(int) Math.ceil(largeIcon.getHeight() * scale), true);
						}
					}
				}
				iconBuilder.setLargeIcon(largeIcon);
				// Cleared first so the three actions do not pile up across updates.
				notifyService.notificationBuilder.clearActions();
				boolean playing = info.playing;
				int playPauseIcon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
				String playPauseTitle = playing ? "Pause" : "Play";
				int playbackState = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
				PlaybackStateCompat.Builder stateBuilder = notifyService.playbackStateBuilder;
				long now = SystemClock.elapsedRealtime();
				stateBuilder.setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0F, now);
				notifyService.mediaSession.setPlaybackState(notifyService.playbackStateBuilder.build());
				NotificationCompat.Builder actionBuilder = notifyService.notificationBuilder;
				actionBuilder.addAction(android.R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(notifyService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
				actionBuilder.addAction(playPauseIcon, playPauseTitle, MediaButtonReceiver.buildMediaButtonPendingIntent(notifyService, PlaybackStateCompat.ACTION_PLAY_PAUSE));
				actionBuilder.addAction(android.R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(notifyService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
				NotificationCompat.Builder styleBuilder = notifyService.notificationBuilder;
				MediaStyle style = new MediaStyle().setMediaSession(notifyService.mediaSession.getSessionToken())
						.setShowActionsInCompactView(0, 1, 2);
				styleBuilder.setStyle(style);
				NotificationManager notificationManager = (NotificationManager) notifyService.getSystemService("notification");
				if (notificationManager != null) {
					try {
						// Reusing the service's notification id replaces the earlier notification
						// instead of adding another.
						notificationManager.notify(DabService.NOTIFICATION_ID, notifyService.notificationBuilder.build());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shows a dialog telling the user that a scan is required.
	 */
	public final void showScanRequired() {
		ActivityRef ref = activityRef;
		ServiceDialogCallback listener = new ServiceDialogCallback(ref, 1);
		PlayerActivity activity = ref.activity;
		MessageDialog dialog = new MessageDialog(false, activity, activity.getString(R.string.Scan), listener);
		dialog.setMessage(activity.getString(R.string.EmptyStationListScanRequired));
		dialog.setPositiveButton(activity.getString(R.string.ok));
		dialog.show();
	}
}
