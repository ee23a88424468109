/*
 * Matches a DabSubChannelInfo whose mFavorite equals the preset number given at construction; any
 * other item type fails the cast.
 */
package app.dab.ui;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.function.Predicate;

public final class FavoritePredicate implements Predicate {
    public final int favorite;
    public FavoritePredicate(int favorite) {
        this.favorite = favorite;
    }
    @Override
    public boolean test(Object object) {
        DabSubChannelInfo info = (DabSubChannelInfo) object;
        return info.mFavorite == favorite;
    }
}
