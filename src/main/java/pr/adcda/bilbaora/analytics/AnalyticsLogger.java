/*
 * Static helpers that turn search and torrent events into Flurry events with string parameters.
 * Each wraps its call in a try, so a logging failure is printed and never reaches the caller.
 */
package pr.adcda.bilbaora.analytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import pr.adcda.bilbaora.model.SearchItem;

public final class AnalyticsLogger {
    public static void logProviderResult(SearchItem item) {
        try {
            Map<String, String> params = new HashMap();
            // Appending an empty string turns a null id or title into the text "null" instead of
            // throwing.
            params.put("provider", item.providerId + "");
            params.put("result", item.title + "");
            FlurryAgent.logEvent("magnetnull", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logSearch(String query, int[] ids) {
        try {
            Map<String, String> params = new HashMap();
            params.put("query", query);
            String serializedIds = "";
            // Joins the ids with "-", so {3, 7, 12} becomes "3-7-12". An empty array gives "", and
            // a null array throws, is caught, and no event is logged.
            for (int i = 0; i < ids.length; i++) {
                serializedIds = serializedIds + ids[i];
                if (i != ids.length - 1) {
                    serializedIds = serializedIds + "-";
                }
            }
            params.put("provider_ids", serializedIds);
            FlurryAgent.logEvent("PERFORM_SEARCH", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logTorrentAction(String actionId) {
        try {
            Map<String, String> params = new HashMap();
            params.put("action_id", actionId);
            FlurryAgent.logEvent("TORRENT_ACTION", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logConcurrentSearch(String query) {
        try {
            Map<String, String> params = new HashMap();
            params.put("query", query);
            FlurryAgent.logEvent("PERFORM_CONCURRENT_SEARCH", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logNoResults(boolean concurrentSearch) {
        try {
            Map<String, String> params = new HashMap();
            // Sent as the text "true" or "false".
            params.put("concurrent", String.valueOf(concurrentSearch));
            FlurryAgent.logEvent("NO_SEARCH_RESULTS", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
