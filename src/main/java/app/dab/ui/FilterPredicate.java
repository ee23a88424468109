/*
 * One Predicate with two tests chosen by mode: whether a station's preset number fits within the
 * configured preset pages, or whether a logo entry's id matches a bearer id.
 */
package app.dab.ui;

import android.content.SharedPreferences;

import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.function.Predicate;

import android.support.v4.media.AppSettings;

import app.dab.LogoEntry;

/**
 * In mode 0, argument is a PlayerActivity and items are DabSubChannelInfo. In any other mode,
 * argument is a bearer id String and items are LogoEntry.
 */
public final class FilterPredicate implements Predicate {
    public final int    mode;
    public final Object argument;

    public FilterPredicate(int mode, Object argument) {
        this.mode = mode;
        this.argument = argument;
    }

    @Override
    public boolean test(Object object) {
        switch (mode) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) argument;
                DabSubChannelInfo info = (DabSubChannelInfo) object;
                int favorite = info.mFavorite;
                int presetPages = activity.presetPages;
                // The limit is presetsPerPage, stored as a string with default "6", times
                // presetPages, e.g. 6 × 3 = 18 keeps favorites up to 18. A favorite of 0 or below
                // also passes, and a non-numeric setting throws NumberFormatException.
                String pageSize = ((SharedPreferences) AppSettings.store.prefs).getString("presetsPerPage", "6");
                return favorite <= Integer.parseInt(pageSize) * presetPages;
            }
            default: {
                String name = (String) argument;
                LogoEntry station = (LogoEntry) object;
                // The id comparison ignores case.
                return station.id.equalsIgnoreCase(name);
            }
        }
    }
}
