package pr.adcda.bilbaora.rss;

import android.content.Context;

import java.net.URL;
import java.util.ArrayList;

import pr.adcda.bilbaora.rss.feed.FeedReader;
import pr.adcda.bilbaora.rss.parser.RssItem;

/**
 * Loader that fetches the items of one feed URL.
 */
public final class FeedLoader extends android.support.v4.a.a_2 {

    private String url;

    public FeedLoader(String url, Context context) {
        super(context);
        this.url = url;
    }

    @Override
    public final Object d() {
        return fetchFeeds();
    }

    private ArrayList<RssItem> fetchFeeds() {
        try {
            // Any failure, including a malformed URL or I/O error, yields null instead of
            // throwing.
            return FeedReader.parse(new URL(url).openStream()).items;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public final void f() {
        h();
    }


}
