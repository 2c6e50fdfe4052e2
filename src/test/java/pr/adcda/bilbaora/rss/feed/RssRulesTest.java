/*
 * Runs three Robolectric tests of the RSS code. FeedReader.parse turns the RSS text into a Feed
 * whose items point back to it. That Feed and one of its items come back intact after being
 * flattened into a Parcel. RssMainActivity's saved-feeds adapter, which is filled from the
 * rss_feeds preferences, narrows to titles that start with a query in any case.
 */
package pr.adcda.bilbaora.rss.feed;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import net.ts.search.engine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pr.adcda.bilbaora.StoreRulesTest;
import pr.adcda.bilbaora.rss.RssMainActivity;

/** Rules of the RSS part: what the reader takes from a feed, its parcelling, and the saved-feeds filter. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
    /**
     * The first item fills every field, including CDATA content:encoded and a pubDate with a +0000
     * offset. The second has only a title and a pubDate that is no date, which lets the tests
     * check what stays null.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>Chan</title><link>http://c.example/</link><description>About</description><language>en</language>"
            + "<item><title>One</title><link>http://c.example/1</link><description>D1</description>"
            + "<pubDate>Mon, 02 Jan 2006 15:04:05 +0000</pubDate><content:encoded><![CDATA[<p>Body</p>]]></content:encoded></item>"
            + "<item><title>Two</title><pubDate>yesterday</pubDate></item>"
            + "</channel></rss>";

    @Test
    public void readerTakesChannelAndItemFieldsDatesAndEncodedContent() throws Exception {
        Feed feed = FeedReader.parse(new ByteArrayInputStream(RSS.getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("Chan", "http://c.example/", "About", "en"), Arrays.asList(feed.title, feed.link, feed.description, feed.language));
        assertEquals(2, feed.items.size());
        FeedItem one = feed.items.get(0);
        assertEquals(List.of("One", "http://c.example/1", "D1", "<p>Body</p>"), Arrays.asList(one.title, one.link, one.description, one.content));
        // These are the epoch milliseconds of the first pubDate read with its +0000 offset, so the
        // value does not depend on the machine's time zone.
        assertEquals(1136214245000L, one.pubDate.getTime());
        assertSame(feed, one.feed);
        FeedItem two = feed.items.get(1);
        assertEquals("Two", two.title);
        // An unreadable pubDate gives null instead of failing the whole parse.
        assertNull(two.pubDate);
        assertNull(two.content);
    }

    @Test
    public void feedItemsAndEditedFeedComeBackFromAParcel() throws Exception {
        Feed feed = FeedReader.parse(new ByteArrayInputStream(RSS.getBytes(StandardCharsets.UTF_8)));
        Bundle saved = new Bundle();
        saved.putParcelable("feed", feed);
        saved.putParcelable("item", feed.items.get(0));
        saved.putSerializable("edit", new RssMainActivity.FeedItem("Chan", "http://c.example/"));
        // Writing the Bundle into a Parcel and reading it back from position 0 forces each value
        // through its own write and read code, which a Bundle kept in memory would skip.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(getClass().getClassLoader());
        Feed back = read.getParcelable("feed");
        assertEquals(List.of("Chan", "http://c.example/"), List.of(back.title, back.link));
        assertEquals(List.of("One", "Two"), List.of(back.items.get(0).title, back.items.get(1).title));
        FeedItem one = read.getParcelable("item");
        assertEquals(List.of("One", "http://c.example/1", "D1", "<p>Body</p>"), Arrays.asList(one.title, one.link, one.description, one.content));
        assertEquals(feed.items.get(0).pubDate, one.pubDate);
        // RssMainActivity.FeedItem is a different class from the parsed FeedItem and travels as a
        // Serializable, not a Parcelable.
        assertEquals("http://c.example/", ((RssMainActivity.FeedItem) read.getSerializable("edit")).url);
    }

    @Test
    public void feedFilterMatchesTitlePrefixIgnoringCase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Three feeds are keyed by URL with the title as value. With the query MO only Movies
        // starts with mo: The Movies only holds it later, and music news starts with mu.
        ctx.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).edit().putString("http://a.example/1", "Movies")
                .putString("http://b.example/2", "music news").putString("http://c.example/3", "The Movies").commit();
        // setup() takes the activity through create, start and resume, so the adapter already
        // holds the saved feeds when it is read.
        RssMainActivity activity = Robolectric.buildActivity(RssMainActivity.class).setup().get();
        RssMainActivity.RssFeedAdapter adapter =
                (RssMainActivity.RssFeedAdapter) ((ListView) activity.findViewById(R.id.listViewRssFeeds)).getAdapter();
        assertEquals(3, adapter.getCount());
        StoreRulesTest.filter(adapter, "MO");
        assertEquals(1, adapter.getCount());
        assertEquals(List.of("Movies", "http://a.example/1"), List.of(adapter.getFeed(0).title, adapter.getFeed(0).url));
        // An empty query lifts the filter and all three feeds come back.
        StoreRulesTest.filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }
}
