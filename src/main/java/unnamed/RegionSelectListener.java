/*
 * Callbacks for a SearchFragment, sharing search state kept in AppGlobals. A received bundle
 * restarts the search for nextQuery, and picking a region stores its code in scope and in shared
 * preferences, then resets the search. A successful config result loads trends, or reruns the
 * pending query while searching. Each handler acts through the host fragment passed to the
 * constructor.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;

import frontier.sonostube.R;

import java.util.List;

public final class RegionSelectListener implements BundleCallback, ResultCallback2, ConfigResultListener {
   public final SearchFragment host;

   public RegionSelectListener(SearchFragment host) {
      this.host = host;
   }

   @Override
   public final void onBundleReceived(Bundle bundle, String key) {
      SearchFragment fragment = this.host;
      List codes = SearchFragment.regionCodes;
      if (AppGlobals.nextQuery != null) {
         // Pending searches are cancelled, and the old results, lastQuery and the filter icon are
         // cleared, before the new query starts from an empty state.
         fragment.cancelPendingSearches();

         try {
            // An ArrayIndexOutOfBoundsException from the clear is ignored so the restart carries
            // on.
            AppGlobals.resultIds.clear();
         } catch (ArrayIndexOutOfBoundsException e) {
         }

         AppGlobals.lastQuery = "";
         fragment.refreshResults();
         fragment.updateFilterIcon();
         fragment.queryRequested = false;
         fragment.searchQuery(AppGlobals.nextQuery);
      }

   }

   @Override
   public final void onRegionSelected(int index) {
      List codes = SearchFragment.regionCodes;
      // Ignores indices outside regionCodes and a region equal to the current scope, so
      // reselecting the same region doesn't reset the search.
      if (index >= 0 && index < SearchFragment.regionCodes.size() && !AppGlobals.scope.equals(SearchFragment.regionCodes.get(index))) {
         AppGlobals.scope = (String)SearchFragment.regionCodes.get(index);
         SearchFragment.regionIndex = index;
         SharedPreferences.Editor editor = AppGlobals.sharedPrefs.edit();
         SearchFragment fragment = this.host;
         // The region code is saved under the key_sel_region_code string; apply writes it
         // asynchronously.
         editor.putString(fragment.context.getString(R.string.key_sel_region_code), AppGlobals.scope).apply();
         fragment.updateTitle((String)SearchFragment.regionNames.get(index));
         fragment.resetSearch(false);
      }

   }

   @Override
   public final void onResult(LoadMoreConfig config) {
      SearchFragment fragment = this.host;
      List codes = SearchFragment.regionCodes;
      // Failed results do nothing; while searching, the query reruns only if nextQuery is set.
      if (config.success) {
         if (!AppGlobals.isSearching) {
            fragment.loadTrends();
         } else if (AppGlobals.nextQuery != null) {
            fragment.searchQuery(AppGlobals.nextQuery);
         }
      }

   }
}
