package sorting;

import app.dab.Linkage;

import com.privilia.garberel.dab.DabSubChannelInfo;

import java.util.Comparator;

/**
 * The app's list orders, one per kind: 4 sorts presets (DabSubChannelInfo) by their slot, 5 sorts
 * service-following alternatives (Linkage) by link type (implicit, hard, soft) and then by
 * frequency, so that the closest link is tried first.
 */
public class SearchTolerance implements Comparator<Object> {
   /** Which order this comparator gives. */
   public final int kind;

   public SearchTolerance(int kind) {
      this.kind = kind;
   }

   @Override
   public int compare(Object a, Object b) {
      if (kind == 4) {
         return Integer.compare(((DabSubChannelInfo) a).mFavorite, ((DabSubChannelInfo) b).mFavorite);
      }
      Linkage first = (Linkage) a;
      Linkage second = (Linkage) b;
      if (first.linkType != second.linkType) {
         return Integer.compare(first.linkType, second.linkType);
      }
      return Integer.compare(first.frequency, second.frequency);
   }
}
