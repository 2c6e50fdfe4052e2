/*
 * Used when adding a feed: the URL given at construction is opened and parsed off the main thread.
 * onPostExecute passes the items, or null, to the FeedManager's callback together with the same
 * URL.
 */
package pr.adcda.bilbaora.rss;

import android.os.AsyncTask;

import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.feed.FeedReader;
import pr.adcda.bilbaora.rss.feed.FeedItem;

// Downloads a feed in the background and hands the items to the manager's callback.
final class FetchFeedTask extends AsyncTask {

    final FeedManager manager;
    final String url;

    protected final Object doInBackground(Object... params) {
        return fetchFeed();
    }

    private ArrayList<FeedItem> fetchFeed() {
        try {
            // Any exception, whether from a malformed URL, a network error or a parse error, is
            // printed and becomes a null result.
            return FeedReader.parse((new URL(url)).openStream()).items;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected final void onPostExecute(Object o) {
        ArrayList items = (ArrayList) o;
        // Runs on the main thread, so the callback may update views and show dialogs.
        manager.callback.onFeedsFetched(items, url);
    }

    protected final void onPreExecute() {
    }

    FetchFeedTask(FeedManager feedManager, String url) {
        super();
        manager = feedManager;
        this.url = url;
    }
}
