/*
 * Turns the results array of a search response into SearchItem objects. When the
 * no_seeders_checkbox preference is set, it then drops the entries that have no seeders.
 */
package pr.adcda.bilbaora.config;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pr.adcda.bilbaora.model.SearchItem;

public final class SearchResultParser {
    public static ArrayList<SearchItem> parseResults(final JSONObject json, final Context context) {
        ArrayList<SearchItem> results = new ArrayList<>();
        try {
            // A missing results array, or a required field missing in any entry, stops parsing;
            // the items built before the failure are still returned, unfiltered.
            final JSONArray array = json.getJSONArray("results");

            results = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                // torrent_link and magnet_page_param are read with optString, so they may be
                // absent; every other field is required.
                final SearchItem item = new SearchItem(
                        o.getString("title"),
                        o.getString("size"),
                        o.getString("genre"),
                        o.getString("leechs"),
                        o.getString("date"),
                        o.getString("magnet"),
                        o.optString("torrent_link"),
                        o.getString("seeds"),
                        o.getInt("provider_id"),
                        o.optString("magnet_page_param")
                );
                results.add(item);
            }

            final boolean removeSeedZeroes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("no_seeders_checkbox", false);
            if (removeSeedZeroes) {
                final ArrayList<SearchItem> results_no_nonseeded = new ArrayList<>();
                for (final SearchItem i : results) {
                    try {
                        // Seeder text is trimmed and parsed: "0" is dropped, " 12 " is kept, and
                        // unparseable text such as "n/a" is kept by the catch.
                        if (Integer.parseInt(i.seeders.trim()) > 0) {
                            results_no_nonseeded.add(i);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        results_no_nonseeded.add(i);
                    }
                }
                results = results_no_nonseeded;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }
}
