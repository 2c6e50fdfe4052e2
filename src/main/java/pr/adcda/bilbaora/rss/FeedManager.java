/*
 * Holds a context and the callback that FetchFeedTask and UpdateFeedTask report to from
 * onPostExecute, passing the parsed items, or null when the fetch failed.
 */
package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.util.ArrayList;

import pr.adcda.bilbaora.rss.feed.FeedItem;

public final class FeedManager {

    public Context context;
    public FeedCallback callback;

    public FeedManager(FeedCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    public interface FeedCallback {

        public void onFeedsFetched(ArrayList<FeedItem> feeds, String rssUrl);

        public void onFeedUpdated(ArrayList<FeedItem> feeds, String oldUrl, String rssUrl, String rssTitle);

    }
}
