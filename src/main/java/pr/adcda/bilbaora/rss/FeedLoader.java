/*
 * Loader that downloads and parses the feed at the given URL on a background thread, yielding its
 * item list, or null when any exception is thrown.
 */
package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.feed.FeedReader;
import pr.adcda.bilbaora.rss.feed.FeedItem;

public final class FeedLoader extends android.support.v4.content.AsyncTaskLoader {

    private String url;

    public FeedLoader(String url, Context context) {
        super(context);
        this.url = url;
    }

    @Override
    public final Object loadInBackground() {
        return fetchFeeds();
    }

    private ArrayList<FeedItem> fetchFeeds() {
        try {
            return FeedReader.parse(new URL(url).openStream()).items;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public final void onStartLoading() {
        // Forces a fresh background load every time loading starts.
        forceLoad();
    }


}
