/*
 * Hosts a ViewPager2 built in code and lets the user change its height with a vertical drag.
 * Default and limit heights are derived from the activity content view's height, the screen
 * orientation and aspect ratio, and the stored preferences pagerHeightFactor and
 * pagerHeightFactor_land. Touch handling runs in two stages: onInterceptTouchEvent notices a
 * mostly vertical drag and sets resizing, then onTouchEvent resizes the pager live on each move.
 * When the finger lifts, it pushes the new row height to the PresetPagerAdapter, the nav-button
 * listener and the station list updater, and saves the height as a fraction of the content height.
 * Static accessors expose the private height and row calculations to other classes.
 */
package com.privilia.garberel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.media.AppSettings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.emoji2.text.StationListHeightUpdater;
import androidx.viewpager2.widget.ViewPager2;

import com.privilia.garberel.R;

import util.AppLog;

import app.dab.ui.PresetPagerAdapter;

import app.dab2.PagerResizeListener;

import callbacks.LayoutChangeListener;

public class ResizableViewPagerLayout extends FrameLayout {
	public final ViewPager2 viewPager;
	public final Context context;
	public float touchDownY, touchDownX;
	public int startPagerHeight;
	public int targetPagerHeight;
	/**
	 * Drag limits in pixels, static and so shared by every instance.
	 */
	public static int minPagerHeight = 50;
	public static int maxPagerHeight = 2000;
	public boolean resizing = false;
	public PagerResizeListener pagerResizeListener;
	public StationListHeightUpdater stationListHeightUpdater;

	public ResizableViewPagerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		AppLog.debug("ResizableViewPagerLayout/init");
		this.viewPager = new ViewPager2(getContext());
		this.viewPager.setId(16711681);
		addView(viewPager);
	}

	/**
	 * Static wrappers giving outside callers the private calculations below.
	 */
	public static int numPagerRowsOf(ResizableViewPagerLayout layout) {
		return layout.getNumPagerRows();
	}

	public static int viewPagerHeightOf(ResizableViewPagerLayout layout) {
		return layout.getViewPagerHeight();
	}

	public static int viewPagerMaxHeightOf(ResizableViewPagerLayout layout) {
		return layout.getViewPagerMaxHeight();
	}

	public static int viewPagerMinHeightOf(ResizableViewPagerLayout layout) {
		return layout.getViewPagerMinHeight();
	}

	/**
	 * Landscape always gives 2 rows; portrait reads the presetsPerPage string (default "6") and
	 * halves it on screens with height/width under 1.5, e.g. "6" at ratio 1.33 gives 3. A ratio of
	 * 0 (not laid out) gives the full count.
	 */
	private int getNumPagerRows() {
		boolean isLand = isLandscape();
		if (isLand) {
			return 2;
		}

		float ratio = getScreenRatio();
		int presetsPerPage = Integer.parseInt(((SharedPreferences) AppSettings.store.prefs).getString("presetsPerPage", "6"));
		if (ratio != 0 && ratio < 1.5f) {
			return presetsPerPage / 2;
		} else {
			return presetsPerPage;
		}
	}

	private int getPresetSpacing() {
		// Twice memory_preset_space is used as the gap between two rows.
		return context.getResources().getDimensionPixelSize(R.dimen.memory_preset_space) * 2;
	}

	private float getScreenRatio() {
		View contentView = getRootView().findViewById(android.R.id.content);
		if (contentView != null) {
			int screenHeight = contentView.getHeight();
			int screenWidth = contentView.getWidth();
			if (screenWidth == 0) {
				AppLog.warn("ResizableViewPagerLayout/getScreenRatio: width is 0 (not laid out yet). Returning 0.0f");
				return 0.0f;
			}
			// E.g. 1920 high by 1080 wide gives 1.78.
			float ratio = (float) screenHeight / screenWidth;
			AppLog.debug("ResizableViewPagerLayout/getScreenRatio: height=" + screenHeight + ", width=" + screenWidth + ", ratio=" + ratio);
			return ratio;
		} else {
			AppLog.warn("ResizableViewPagerLayout/getScreenRatio: contentView is null");
			return 0.0f;
		}
	}

	private int getViewPagerHeight() {
		boolean isLand = isLandscape();
		float pagerHeightFactor = isLand ? ((SharedPreferences) AppSettings.store.prefs).getFloat("pagerHeightFactor_land", 0) : ((SharedPreferences) AppSettings.store.prefs).getFloat("pagerHeightFactor", 0);
		int contentHeight = getActivityContentHeight();
		AppLog.debug("ResizableViewPagerLayout/getPagerHeight: factor=" + pagerHeightFactor + ", contentHeight=" + contentHeight);

		// A factor of 0 means no height was saved: return the midpoint of the minimum and a 35%
		// (landscape) or 50% (portrait) cap, e.g. portrait content 1000 gives (300+500)/2 = 400.
		if (pagerHeightFactor == 0) {
			int maxH = (int) (contentHeight * (isLand ? 0.35 : 0.5));
			AppLog.debug("ResizableViewPagerLayout/getPagerHeight: returning avg height");
			return (getViewPagerMinHeight() + maxH) / 2;
		}
		// A saved fraction is scaled by the current content height, so it adapts when that height
		// changes.
		int height = (int) (pagerHeightFactor * contentHeight);
		AppLog.debug("ResizableViewPagerLayout/getPagerHeight: returning height=" + height);
		return height;
	}

	private int getViewPagerMaxHeight() {
		boolean isLand = isLandscape();
		int contentHeight = getActivityContentHeight();

		if (contentHeight == 0) {
			return 0;
		}
		int h = (int) (contentHeight * (isLand ? 0.28f : 0.5f));
		return h;
	}

	private int getViewPagerMinHeight() {
		boolean isLand = isLandscape();
		int contentHeight = getActivityContentHeight();
		// The minimum is 15% of content height in landscape and 30% in portrait.
		return (int) (contentHeight * (isLand ? 0.15 : 0.3));
	}

	public final int getActivityContentHeight() {
		View contentView = getRootView().findViewById(android.R.id.content);
		if (contentView != null) {
			int contentHeight = contentView.getHeight();
			AppLog.debug("ResizableViewPagerLayout/getActivityContentHeight: contentView height=" + contentHeight + " width=" + contentView.getWidth());
			float ratio = getScreenRatio();
			// Near-square screens get 66% of the content height: in portrait when height/width is
			// under 1.5, in landscape when width/height is; e.g. a 1200x1000 landscape screen has
			// ratio 0.83, inverse 1.2, so 1000 becomes 660.
			if (!isLandscape() && ratio != 0 && ratio < 1.5f) {
				return (int) (contentHeight * 0.66f);
			}
			if (isLandscape() && ratio != 0) {
				float invRatio = 1f / ratio;
				if (invRatio < 1.5f) {
					return (int) (contentHeight * 0.66f);
				}
			}
			return contentHeight;
		} else {
			AppLog.debug("ResizableViewPagerLayout/getActivityContentHeight: contentView is null");
			return 0;
		}
	}

	public final int getPresetRowHeight(int pagerHeight) {
		int numRows = getNumPagerRows();
		int spacing = getPresetSpacing();
		// Row height is the pager height minus the gaps between rows, shared equally, e.g. 400px,
		// 3 rows and spacing 20 gives (400-40)/3 = 120.
		return (int) (((float) pagerHeight - spacing * (numRows - 1)) / numRows);
	}

	public final boolean isLandscape() {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The height left for the station list is the span between the visible top and bottom bars,
	 * minus the visible tab bar, both bottom margins and 12dp; it returns 0 when reLay or the
	 * parent view is missing.
	 */
	public int getStationListFillHeight() {
		View reLay = getRootView().findViewById(R.id.reLay);
		View topBar = getRootView().findViewById(R.id.topbar);
		View bottomBar = getRootView().findViewById(R.id.bottombar);
		View tabLayout = getRootView().findViewById(R.id.tabLayout);
		View tabContainer = getParent() instanceof View ? (View) getParent() : null;

		if (reLay == null || tabContainer == null) {
			return 0;
		}
		// A missing or GONE bar falls back to reLay's padded edge.
		int topEdge = topBar != null && topBar.getVisibility() != View.GONE ? topBar.getBottom() : reLay.getPaddingTop();
		int bottomEdge = bottomBar != null && bottomBar.getVisibility() != View.GONE ? bottomBar.getTop() : reLay.getHeight() - reLay.getPaddingBottom();
		int span = bottomEdge - topEdge;
		if (span <= 0) {
			return 0;
		}
		int tabHeight = (tabLayout != null && tabLayout.getVisibility() != View.GONE) ? tabLayout.getHeight() : 0;
		int height = span - tabHeight;
		ViewGroup.LayoutParams pagerParams = getLayoutParams();
		if (pagerParams instanceof ViewGroup.MarginLayoutParams) {
			height -= ((ViewGroup.MarginLayoutParams) pagerParams).bottomMargin;
		}
		ViewGroup.LayoutParams fragmentParams = tabContainer.getLayoutParams();
		if (fragmentParams instanceof ViewGroup.MarginLayoutParams) {
			height -= ((ViewGroup.MarginLayoutParams) fragmentParams).bottomMargin;
		}
		height -= Math.round(12 * getResources().getDisplayMetrics().density);
		AppLog.debug("ResizableViewPagerLayout/getStationListFillHeight: span=" + span + ", tabHeight=" + tabHeight + ", available=" + height);
		return Math.max(0, height);
	}

	public ViewPager2 getViewPager() {
		return viewPager;
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach adds a LayoutChangeListener built with 5 and this layout to the view tree's
		// global layout events.
		getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(5, this));
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLog.debug("ResizableViewPagerLayout/onConfigurationChanged");
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AppLog.debug("ResizableViewPagerLayout/onDetachedFromWindow");
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		// Resizing is only considered while the current page index lies between 2 and itemCount-4,
		// e.g. pages 2 to 6 of 10; elsewhere normal intercept handling applies.
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getCurrentItem() <= 1 || viewPager.getCurrentItem() >= viewPager.getAdapter().getItemCount() - 3) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownY = ev.getY();
				touchDownX = ev.getX();
				startPagerHeight = getHeight();
				// -1 marks that no resize step has happened yet, so lifting the finger without a
				// real move commits nothing.
				targetPagerHeight = -1;
				resizing = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// a mainly vertical drag starts resizing the pager
				float deltaY = Math.abs(ev.getY() - touchDownY);
				float deltaX = Math.abs(ev.getX() - touchDownX);
				// A drag of more than 10px that is more vertical than horizontal is intercepted,
				// so the rest of the gesture comes to onTouchEvent.
				if (deltaY > 10f && deltaY > deltaX) {
					resizing = true;
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (resizing) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					float moveDelta = event.getY() - touchDownY;
					if (Math.abs(moveDelta) > 10f) {
						// Dragging up makes the pager taller: height 400 and a finger 30px higher
						// give 430, clamped to 50..2000.
						targetPagerHeight = startPagerHeight - (int) moveDelta;
						targetPagerHeight = Math.max(minPagerHeight, Math.min(maxPagerHeight, targetPagerHeight));

						ViewGroup.LayoutParams viewPagerParams = viewPager.getLayoutParams();
						viewPagerParams.height = targetPagerHeight;
						viewPager.setLayoutParams(viewPagerParams);

						// The reference point moves to this event, so each step is measured from
						// the last applied one; moves of 10px or less change nothing.
						touchDownY = event.getY();
						startPagerHeight = targetPagerHeight;
					}
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Commit on lift or cancel, only if the height was actually changed.
					if (targetPagerHeight != -1) {
						int rowHeight = getPresetRowHeight(targetPagerHeight);
						// The adapter is cast to PresetPagerAdapter, so any other adapter type
						// throws here.
						PresetPagerAdapter adapter = (PresetPagerAdapter) viewPager.getAdapter();
						if (adapter != null) {
							adapter.presetHeight = rowHeight;
							int rows = getNumPagerRows();
							if (rows != -1) {
								adapter.rows = rows;
							}

							adapter.activityRef.activity.playerControls.scheduleHide();
							// The adapter rebinds its pages with the new row height and row count.
							adapter.notifyDataSetChanged();
						}
						if (pagerResizeListener != null) {
							pagerResizeListener.resizeNavButtons(rowHeight);
						}
						if (stationListHeightUpdater != null) {
							stationListHeightUpdater.presetHeight = targetPagerHeight;
							// The updater gets the new pager height first, then the recomputed
							// fill height.
							stationListHeightUpdater.setStationListHeight(getStationListFillHeight());
						}
						// remember the pager height relative to the content height
						int h = targetPagerHeight;
						int contentH = getActivityContentHeight();
						if (contentH != 0) {
							float factor = (float) h / contentH;
							boolean isLand = isLandscape();
							if (isLand) {
								AppSettings.store.putFloat("pagerHeightFactor_land", factor);
							} else {
								AppSettings.store.putFloat("pagerHeightFactor", factor);
							}
						}
					}
					resizing = false;
					break;
			}
		}
		// Non-move events, and all events when not resizing, also reach the default handling.
		return super.onTouchEvent(event);
	}

	public void setOnPagerResizeListener(PagerResizeListener listener) {
		this.pagerResizeListener = listener;
	}

}
