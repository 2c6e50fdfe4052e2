/*
 * Used when a saved feed is edited: only the new URL is fetched and parsed off the main thread.
 * onPostExecute reports the items, or null after any exception, with the old URL, the new URL and
 * the new title, so the receiver can replace the stored entry.
 */
package pr.adcda.bilbaora.rss;

import android.os.AsyncTask;

import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.feed.FeedReader;
import pr.adcda.bilbaora.rss.feed.FeedItem;

// Downloads the edited feed URL in the background and reports it together with the old URL.
final class UpdateFeedTask extends AsyncTask {

    final FeedManager manager;
    final String newUrl;
    final String oldUrl;
    final String newTitle;

    protected final Object doInBackground(Object... params) {
        return fetchFeed();
    }

    private ArrayList<FeedItem> fetchFeed() {
        try {
            // The old URL is never contacted; it is carried only so the receiver can remove its
            // entry.
            return FeedReader.parse((new URL(newUrl)).openStream()).items;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected final void onPostExecute(Object o) {
        ArrayList items = (ArrayList) o;
        // The callback takes the old URL first, while the constructor takes the new URL first, so
        // the argument order differs between the two.
        manager.callback.onFeedUpdated(items, oldUrl, newUrl, newTitle);
    }

    protected final void onPreExecute() {
    }

    UpdateFeedTask(FeedManager feedManager, String newUrl, String oldUrl, String newTitle) {
        super();
        manager = feedManager;
        this.newUrl = newUrl;
        this.oldUrl = oldUrl;
        this.newTitle = newTitle;
    }
}
