package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.util.Map;

/**
 * The saved feeds: the "rss_feeds" preferences, feed URL -> feed title.
 */
public final class FeedStore {

    public static Map<String, ?> getFeeds(Context context) {
        return context.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).getAll();
    }
}
