/*
 * Vertical pager adapter whose pages are picked by the string codes in items. "s" and "fake_s"
 * show all stations through one shared PresetAdapter, each "m" shows one page of memory presets
 * padded with empty slots, "l" shows four buttons sized to presetHeight, "i" and "fake_i" show
 * station info text, and "fake" hides everything. selectFavorite and setHighlightedIndex keep the
 * favorite and station highlights exclusive and refresh the affected pages. Attached station lists
 * are held weakly so that a highlight can scroll them.
 */
package app.dab.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import app.ui.PageGestureCallback;
import app.viewpager.PagerEventHandler;
import filters.ReferenceFilter;
import runnable.ScrollRunnable;
import sorting.SearchTolerance;
import util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PresetPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read from the "presetsPerPage" preference in the constructor, where a non-numeric value
     * makes Integer.parseInt throw. selectFavorite and the column math divide by it, so it must
     * not be 0.
     */
    public int presetsPerPage = 6;
    /**
     * Favorite number currently selected, with 0 for none.
     */
    public int selectedFavorite = 0;

    public final PresetAdapter presetAdapter;
    public final PlayerActivity activity;
    public final ActivityRef activityRef;
    /**
     * All presets, filtered by mFavorite for each memory page. A null list leaves every memory
     * page filled with empty slots.
     */
    public List presets = new ArrayList();

    /**
     * Page codes built by buildItems. An item's index in this list is its pager position.
     */
    public ArrayList items;
    /**
     * Weak references to attached "s" station lists, so setHighlightedIndex can scroll them
     * without keeping detached views alive.
     */
    public final ArrayList pagerViews = new ArrayList();

    /**
     * Info texts start empty, and a change shows only after an info page is rebound.
     */
    public String stationLabel = "";
    public String genreText = "";
    public String ensembleText = "";
    public String eccText = "";
    public String sidText = "";
    public String frequencyText = "";
    public String bitrateText = "";
    public String audioInfoText = "";
    public String sampleRateText = "";
    public String serviceFollowingText = "";

    /**
     * Station index last highlighted. An "s" or "fake_s" bind scrolls to it, and -1 means no
     * scroll.
     */
    public int scrollTarget = -1;
    /**
     * Pixel height for preset tiles and "l" buttons. At -1, layouts are left unchanged.
     */
    public int presetHeight = -1;
    public int rows = -1;

    public PresetPagerAdapter(PlayerActivity activity, ActivityRef activityRef, int presetPages) {
        this.activity = activity;
        this.activityRef = activityRef;

        presetsPerPage = Integer.parseInt(((SharedPreferences) android.support.v4.media.AppSettings.store.prefs).getString("presetsPerPage", "6"));
        // One stations adapter serves every "s" and "fake_s" page. It starts with an empty list
        // and has right-edge spacing turned on.
        presetAdapter = new PresetAdapter(activity, new ArrayList<>(), new PagerEventHandler(3, activityRef), true);
        // notify is false because the adapter has no observers yet during construction.
        buildItems(presetPages, false);
    }

    @Override
    public final int getItemCount() {
        if (this.items == null) {
            return 0;
        };

        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pageIdx) {
        StationViewHolder vh = (StationViewHolder) holder;
        // An out-of-range position is logged and left unbound instead of throwing from items.get.
        if (pageIdx < 0 || pageIdx >= this.items.size()) {
            AppLog.log("BiDirectionAdapter/onBindViewHolder: invalid pageIdx=" + pageIdx);
            return;
        };

        // The holder records its page code so that onViewAttachedToWindow can pick out station
        // pages.
        vh.mode = (String) this.items.get(pageIdx);
        final View importPackButton = vh.importPackButton;
        final View exportPackButton = vh.exportPackButton;
        final View logoButton = vh.logoButton;
        final View dnsButton = vh.dnsButton;
        final RecyclerView presetsList = vh.presetsList;
        final RecyclerView allStationsList = vh.allStationsList;
        final  View logoLayout = vh.logoLayout;
        final View infoLayout = vh.infoTable;
        final View presetsLayout = vh.presetsLayout;
        final View stationsLayout = vh.stationsLayout;
        final PlayerActivity activity = this.activity;
        int curOrientation = activity.getResources().getConfiguration().orientation;
        // In landscape: 4 columns for 8 presets per page, otherwise 3. In other orientations it
        // is presetsPerPage / rows, e.g. 6 / 2 = 3, or 1 while rows is still -1.
        int numOfColumns = (curOrientation == Configuration.ORIENTATION_LANDSCAPE ? this.presetsPerPage == 8 ? 4 : 3 : this.rows != -1 ? this.presetsPerPage / this.rows : 1);

        switch (vh.mode) {
            // buildItems never adds "fake", and such a page hides all four layouts.
            case "fake":
                stationsLayout.setVisibility(View.GONE);
                presetsLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.GONE);
                break;
            // The info table is filled from stationLabel..serviceFollowingText on every bind.
            case "fake_i":
            case "i":
                presetsLayout.setVisibility(View.GONE);
                stationsLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);

                vh.stationName.setText(this.stationLabel);
                vh.ptyView.setText(this.genreText);
                vh.ensembleView.setText(this.ensembleText);
                vh.eccView.setText(this.eccText);
                vh.serviceIdView.setText(this.sidText);
                vh.frequencyView.setText(this.frequencyText);
                vh.bitrateView.setText(this.bitrateText);
                vh.audioCodecView.setText(this.audioInfoText);
                vh.audioBitrateView.setText(this.sampleRateText);
                vh.serviceFollowingView.setText(this.serviceFollowingText);
                break;

            case "fake_s":
            case "s":
                presetsLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.GONE);
                stationsLayout.setVisibility(View.VISIBLE);

                // setupGrid runs on every bind, so the column count follows the orientation,
                // presetsPerPage and rows at bind time.
                setupGrid(allStationsList, numOfColumns, activity);
                PresetAdapter adapter = this.presetAdapter;
                // Every station page attaches the same adapter, so its spanCount comes from
                // whichever of their lists last created a holder.
                allStationsList.setAdapter(adapter);

                // presetHeight is only reassigned, and notifyDataSetChanged() only called, when the value actually
                // changes.
                if (this.presetHeight != -1 && adapter.presetHeight != this.presetHeight) {
                    adapter.presetHeight = this.presetHeight;
                    adapter.notifyDataSetChanged();
                };

                // Restores the last highlight when a station page is bound again, such as after
                // paging back to it.
                if (this.scrollTarget != -1) {
                    allStationsList.scrollToPosition(this.scrollTarget);
                };
                break;

            case "l":
                presetsLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                stationsLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.VISIBLE);

                // presetHeight becomes the layout height of all four buttons. At -1 they keep
                // their current height.
                if (this.presetHeight != -1) {
                    ViewGroup.LayoutParams dnsParams = dnsButton.getLayoutParams();
                    dnsParams.height = this.presetHeight;
                    dnsButton.setLayoutParams(dnsParams);
                    ViewGroup.LayoutParams logoParams = logoButton.getLayoutParams();
                    logoParams.height = this.presetHeight;
                    logoButton.setLayoutParams(logoParams);
                    ViewGroup.LayoutParams exportParams = exportPackButton.getLayoutParams();
                    exportParams.height = this.presetHeight;
                    exportPackButton.setLayoutParams(exportParams);
                    ViewGroup.LayoutParams importParams = importPackButton.getLayoutParams();
                    importParams.height = this.presetHeight;
                    importPackButton.setLayoutParams(importParams);
                }
                break;

            case "m":
                stationsLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.GONE);
                presetsLayout.setVisibility(View.VISIBLE);

                // Each bind builds a fresh adapter without spacing, whose PageGestureCallback
                // carries this page's position. The holder keeps it in presetStore.
                vh.presetStore = new PresetAdapter(activity, new ArrayList<>(), new PageGestureCallback(pageIdx, this), false);
                setupGrid(presetsList, numOfColumns, activity);
                presetsList.setAdapter(vh.presetStore);

                List subChannels = new ArrayList();
                int perPage = this.presetsPerPage;
                List slots = new ArrayList();

                // memory pages start after the two leading pages
                int firstFav = perPage * (pageIdx - 2);

                List presets = this.presets;
                if (presets != null) {
                    Iterator it = presets.iterator();
                    while (it.hasNext()) {
                        DabSubChannelInfo info = (DabSubChannelInfo) it.next();
                        // The range is exclusive at the bottom and inclusive at the top. With 6
                        // per page, page 2 gives firstFav 0 and takes favorites 1 to 6, and page 3
                        // gives 6 and takes 7 to 12.
                        if (info.mFavorite > firstFav && info.mFavorite <= (firstFav + this.presetsPerPage)) {
                            subChannels.add(info);
                        };
                    }
                }

                // slots lists the favorite numbers shown on this page, firstFav + 1 through
                // firstFav + presetsPerPage.
                for (int j = 1; j <= this.presetsPerPage; j++) {
                    slots.add(Integer.valueOf(j + firstFav));
                };

                // fill unused slots of the page with empty presets
                Iterator slotIt = slots.iterator();
                while (slotIt.hasNext()) {
                    Object slot = slotIt.next();
                    Iterator channelIt = subChannels.iterator();
                    while (true) {
                        // No entry holds this slot's number, so a placeholder labeled "empty",
                        // which PresetAdapter draws blank, takes it. The break that follows at
                        // once ends this iterator after the add, and each slot gets a new
                        // iterator.
                        if (!channelIt.hasNext()) {
                            DabSubChannelInfo emptyPreset = new DabSubChannelInfo();
                            emptyPreset.mFavorite = ((Integer) slot).intValue();
                            emptyPreset.mLabel = "empty";
                            subChannels.add(emptyPreset);
                            break;
                        }
                        // A match ends the search for this slot. Presets that share a favorite
                        // number are all kept, so a page can then hold more than presetsPerPage
                        // entries.
                        if (((DabSubChannelInfo) channelIt.next()).mFavorite == ((Integer) slot).intValue()) {
                            break;
                        }
                    }
                };

                // Sorting follows padding, so placeholders are ordered by the same comparator as
                // the real presets.
                subChannels.sort(new SearchTolerance(4));
                PresetAdapter presetStore = vh.presetStore;
                // selectedFavorite holds a favorite number. The preset with that mFavorite is drawn
                // selected.
                presetStore.selectedFavorite = this.selectedFavorite;
                presetStore.presets = subChannels;
                presetStore.notifyDataSetChanged();

                // The adapter is new on each bind with presetHeight -1, so whenever a height is
                // set this block runs and notifies a second time.
                if (this.presetHeight != -1 && presetStore.presetHeight != this.presetHeight) {
                    presetStore.presetHeight = this.presetHeight;
                    presetStore.notifyDataSetChanged();
                };
                break;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_vertical_pager, parent, false);
        return new StationViewHolder(this, view);
    }

    /**
     * Gives the list a grid with columns spans, reusing an existing layout manager, which must
     * then be a GridLayoutManager or the cast throws. GridLayoutManager rejects a span count below
     * 1, for example when rows exceeds presetsPerPage outside landscape. The decoration at index 0
     * is replaced by a new GridSpacingItemDecoration using the memory_preset_space dimension, so
     * repeated binds do not stack spacing. Decorations beyond the first are left in place.
     */
    public static void setupGrid(RecyclerView recyclerView, int columns, PlayerActivity activity) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        GridLayoutManager gridLayoutManager;
        if (layoutManager == null) {
            gridLayoutManager = new GridLayoutManager(activity, columns);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(columns);
        };

        int itemSpace = activity.getResources().getDimensionPixelSize(R.dimen.memory_preset_space);
        int decorationCount = recyclerView.getItemDecorationCount();
        if (decorationCount > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration();
        decoration.spacing = itemSpace;
        decoration.spanCount = columns;
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        StationViewHolder vh = (StationViewHolder) holder;
        // Only real "s" pages register their list. "fake_s" pages are scrolled only on bind,
        // through scrollTarget.
        if (vh.mode.equals("s")) {
            this.pagerViews.removeIf(new ReferenceFilter(3));
            this.pagerViews.add(new WeakReference(vh.allStationsList));
        }
    }

    @Override
    public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        StationViewHolder vh = (StationViewHolder) holder;
        // Removes the first reference that points to this holder's station list, compared by
        // identity. If none matches, pagerViews is left as it is.
        Iterator it = this.pagerViews.iterator();
        WeakReference weakReference;
        while (true) {
            if (it.hasNext()) {
                weakReference = (WeakReference) it.next();
                if (weakReference.get() == vh.allStationsList) {
                    break;
                }
            } else {
                weakReference = null;
                break;
            }
        }

        if (weakReference != null) {
            this.pagerViews.remove(weakReference);
        };
    }

    /**
     * favorite is a favorite number, with 0 meaning none. Its pager position is (favorite - 1) /
     * presetsPerPage + 2. For 6 per page, favorite 7 gives 1 + 2 = 3. Returns that position, or -1
     * for 0.
     */
    public final int selectFavorite(int favorite) {
        if (favorite != 0) {
            // setHighlightedIndex(-1) does not call back into selectFavorite, so this cannot
            // recurse.
            setHighlightedIndex(-1);
        };

        int prevPos = -1;
        int prevFavorite = this.selectedFavorite;
        int perPage = this.presetsPerPage;

        // page position of a favorite: memory pages follow the two leading pages
        if (prevFavorite != 0) {
            prevPos = (prevFavorite - 1) / perPage + 2;
        };

        // An unchanged selection returns early without calling notifyItemChanged().
        if (favorite == prevFavorite) {
            return prevPos;
        };

        // Stored before notifying, so the pages that are rebound read the new value.
        this.selectedFavorite = favorite;
        int curPos = -1;

        if (favorite != 0) {
            curPos = (favorite - 1) / perPage + 2;
        };

        // The old page is only passed to notifyItemChanged() when it differs from the new one.
        if (prevPos != -1 && prevPos != curPos) {
            notifyItemChanged(prevPos);
        };
        if (curPos != -1) {
            notifyItemChanged(curPos);
        };

        // Moving from favorite 5 to 7 with 6 per page gives prevPos 2 and curPos 3, so pages 2 and
        // 3 are refreshed and 3 is returned.
        return curPos;
    }

    /**
     * Page order is fake_i, s, presetPages × m, l, i, fake_s, which is why memory pages start at
     * index 2. That gives presetPages + 5 pages in total, and presetPages <= 0 adds none.
     */
    public final void buildItems(int presetPages, boolean notify) {
        // items is replaced rather than cleared, so a reference to the old list keeps the old
        // codes.
        ArrayList items = new ArrayList();
        this.items = items;
        items.add("fake_i");
        this.items.add("s");

        for (int i = 0; i < presetPages; i++) {
            this.items.add("m");
        };

        this.items.add("l");
        this.items.add("i");
        this.items.add("fake_s");
        // With notify true, every page is reported changed. The constructor passes false.
        if (notify) {
            notifyDataSetChanged();
        }
    }


    /**
     * A station highlight and a favorite selection exclude each other: any index other than -1
     * clears the favorite via selectFavorite(0).
     */
    public final void setHighlightedIndex(int index) {
        if (index != -1) {
            selectFavorite(0);
        };

        // index is a position in the shared stations adapter, and -1 clears the highlight.
        PresetAdapter adapter = this.presetAdapter;
        int oldIndex = adapter.selectedPosition;

        if (oldIndex != index) {
            adapter.selectedPosition = index;
            // Only the old and new rows are rebound. Going from 4 to 7 refreshes positions 4 and
            // 7, and going to -1 refreshes just 4.
            if (oldIndex != -1 && oldIndex != index) {
                adapter.notifyItemChanged(oldIndex);
            };

            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        };

        // Set even when the index is unchanged, so later station-page binds scroll to it. A value
        // of -1 stops that.
        this.scrollTarget = index;
        ArrayList views = this.pagerViews;
        if (views != null) {
            Iterator it = views.iterator();
            while (it.hasNext()) {
                // Each live list gets a ScrollRunnable posted to its view's message queue instead
                // of run at once. References whose lists are gone are pruned during the loop.
                RecyclerView view = (RecyclerView) ((WeakReference) it.next()).get();
                if (view != null) {
                    view.post(new ScrollRunnable(index, 2, view));
                } else {
                    it.remove();
                }
            }
        }
    }
}
