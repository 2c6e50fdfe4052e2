/*
 * Drives the RSS screens against feeds served by the local server under /rss/. Feeds are kept in
 * the rss_feeds SharedPreferences as URL to title; store() writes them and stored() reads them
 * back to check each job. Helpers find dialogs by fragment tag or as Robolectric's latest dialog,
 * click, then run the main looper, and read list rows by asking the adapter for each view. One
 * test pauses AsyncTasks to check that leaving the screen during a fetch closes its progress
 * dialog.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.ts.search.engine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.config.DateFormatter;
import pr.adcda.bilbaora.rss.RssListActivity;
import pr.adcda.bilbaora.rss.RssMainActivity;
import standin.StandIn;

/** The RSS jobs: add a feed (preview, save, duplicate), read one's items, edit one, delete several. */
@RunWith(RobolectricTestRunner.class)
public class RssJobsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * URLs of two feeds on the server, set in startServer from the port it returns.
     */
    private String releases, movies;

    @Before
    public void startServer() throws Exception {
        // StandIn.start() gives the port; each test's feeds live under /rss/.
        String base = "http://127.0.0.1:" + StandIn.start() + "/rss/";
        releases = base + "releases.xml";
        movies = base + "open-movies.xml";
    }

    private Map<String, ?> stored() {
        // Every stored feed, with its URL as key and its title as value.
        return ctx.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).getAll();
    }

    private void store(String... urlsAndTitles) {
        // Arguments come in pairs, URL then title; an odd count fails with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < urlsAndTitles.length; i += 2)
            ctx.getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).edit().putString(urlsAndTitles[i], urlsAndTitles[i + 1]).commit();
    }

    private static EditText field(Dialog d) {
        return Ui.find(d.getWindow().getDecorView(), EditText.class, v -> true);
    }

    /** Clicks the view showing the text, as in the action mode's bar. */
    private static void clickText(RssMainActivity a, int text) {
        Ui.find(a.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(a.getString(text))).performClick();
        Idle.forMillis(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list, int id) {
        List<String> rows = new ArrayList<>();
        // getView with no recycled view inflates a fresh row per position, so rows off screen are
        // read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(text(list.getAdapter().getView(i, null, list), id));
        return rows;
    }

    private static AlertDialog dialog(RssMainActivity a, String tag) {
        // The dialog fragment is added only after a fetch, so the wait comes before the lookup.
        Idle.until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Long-presses the row and picks the choice of the item dialog. */
    private static void choose(ListView list, int row, int choice) {
        // The looper runs after the long press so the item dialog is up, and again after the tap
        // so the chosen action has run.
        list.getChildAt(row).performLongClick();
        Idle.forMillis(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        Idle.forMillis(0);
    }

    /** Clicks the fab, types (or pastes) the URL and presses OK; gives the add dialog. */
    private AlertDialog typeUrl(RssMainActivity a, String url) {
        a.findViewById(R.id.fab).performClick();
        // The fab's dialog is the latest one shown.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        field(add).setText(url);
        // The positive button checks the URL and fetches it; on failure the dialog stays or is
        // reopened.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return add;
    }

    @Test
    public void feedIsAddedAfterPreviewAndADuplicateIsRefused() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_rss);
        RssMainActivity a = Robolectric.buildActivity(RssMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = a.findViewById(R.id.listViewRssFeeds);
        // The placeholder shows while no feed is stored.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvRssFeedsPlaceholder).getVisibility());

        AlertDialog add = typeUrl(a, "not a url");
        // An invalid URL keeps the dialog open and puts an error on the field.
        assertTrue(add.isShowing());
        assertEquals(a.getString(R.string.rss_url_not_valid), field(add).getError().toString());

        // a URL that gives no feed reopens the dialog with it and the error
        String missing = releases.replace("releases", "none");
        field(add).setText(missing);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog first = add;
        // The reopened dialog is a new object, so the wait compares against the first one.
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != first);
        add = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = field(add);
        assertEquals(missing, url.getText().toString());
        assertEquals(a.getString(R.string.rss_url_not_valid), url.getError().toString());

        // paste appends the clipboard's text to what is typed
        url.setText(releases.substring(0, 10));
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", releases.substring(10)));
        // Neutral pastes: the first 10 typed characters plus the clipboard's rest rebuild the full
        // URL.
        add.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(releases, url.getText().toString());
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A valid URL closes this dialog; the preview then comes as a fragment tagged
        // input_rss_dialog.
        assertFalse(add.isShowing());

        AlertDialog preview = dialog(a, "input_rss_dialog");
        // The preview is filled with the feed's title and URL before anything is saved.
        assertEquals("Free Software Releases", text(preview.getWindow().getDecorView(), R.id.edtInputRssFeedTitle));
        assertEquals(releases, text(preview.getWindow().getDecorView(), R.id.edtInputRssFeedUrl));
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(0);
        // Saving stores one entry; the list shows the title in text1 and the URL in text2.
        assertEquals(Map.of(releases, "Free Software Releases"), stored());
        assertEquals(List.of("Free Software Releases"), rows(list, R.id.text1));
        assertEquals(View.GONE, a.findViewById(R.id.tvRssFeedsPlaceholder).getVisibility());

        typeUrl(a, releases);
        dialog(a, "input_rss_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.forMillis(0);
        // The same URL again is refused with a toast, leaving one stored feed.
        assertEquals(a.getString(R.string.feed_already_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        assertEquals(List.of(releases), rows(list, R.id.text2));
    }

    @Test
    public void leavingTheScreenWhileAFeedIsFetchedClosesItsProgress() {
        // Fetches queue on a paused executor, so the feed never arrives while the screen is up.
        PausedExecutorService fetches = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        ActivityController<RssMainActivity> screen = Robolectric.buildActivity(RssMainActivity.class).setup();
        typeUrl(screen.get(), releases);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the screen must dismiss the progress dialog.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        fetches.runAll(); // the feed arrives after the screen is gone
        // Running the looper delivers the late result to the destroyed screen; the test passes if
        // that throws nothing.
        Idle.forMillis(0);
    }

    @Test
    public void openedFeedShowsItemsWithDatesAndItemsOpenShareAndCopy() {
        store(releases, "Releases");
        RssMainActivity main = Robolectric.buildActivity(RssMainActivity.class).setup().get();
        ListView feeds = main.findViewById(R.id.listViewRssFeeds);
        // Tapping a feed opens RssListActivity for that feed.
        feeds.performItemClick(feeds.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RssListActivity.class.getName(), open.getComponent().getClassName());

        RssListActivity a = Robolectric.buildActivity(RssListActivity.class, open).setup().get();
        // The stored title becomes the action bar title.
        assertEquals("Releases", a.getSupportActionBar().getTitle());
        ListView list = a.findViewById(R.id.listViewRssList);
        // Items load asynchronously; the adapter is set once they arrive.
        Idle.until(() -> list.getAdapter() != null);
        assertEquals(List.of("Ubuntu 24.04 LTS released", "Fedora Linux 40 is out", "Debian 12.5 point release", "Blender 4.1 released"),
                rows(list, R.id.text1));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(1714053600000L); // Thu, 25 Apr 2024 14:00:00 +0000
        // Dates are formatted through DateFormatter in the default time zone, so the expectation
        // is built the same way rather than written as a fixed string.
        assertEquals(DateFormatter.format(c), rows(list, R.id.text2).get(0));

        Idle.forMillis(0);
        // A plain tap opens the item's link in a VIEW Intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/releases/fedora-40", view.getDataString());

        String debian = "https://example.org/releases/debian-12-5";
        // Item dialog choices: 0 opens, 1 shares through a chooser, 2 copies and shows a toast.
        choose(list, 2, 0);
        assertEquals(debian, shadowOf(a).getNextStartedActivity().getDataString());
        choose(list, 2, 1);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(debian, share.getStringExtra(Intent.EXTRA_TEXT));
        choose(list, 2, 2);
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(debian, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.link_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedIsEditedAndFetchedAgainAndSeveralAreDeletedAtOnce() {
        // Two more stored URLs on port 1 give the list extra rows for the delete step; the test
        // never reads their feeds.
        String urlA = "http://127.0.0.1:1/a.xml", urlB = "http://127.0.0.1:1/b.xml";
        store(releases, "Releases", urlA, "A", urlB, "B");
        RssMainActivity a = Robolectric.buildActivity(RssMainActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listViewRssFeeds);
        // Lets the list lay out so getChildAt finds its rows.
        Idle.forMillis(0);

        // The row is found by its URL in text2 rather than by a fixed index.
        list.getChildAt(rows(list, R.id.text2).indexOf(releases)).performLongClick();
        Idle.forMillis(0);
        // The long press starts the action mode, whose bar shows Edit and Delete as text.
        clickText(a, R.string.edit);
        AlertDialog edit = dialog(a, "edit_rss_dialog");
        ((TextView) edit.findViewById(R.id.edtInputRssFeedTitle)).setText("Movies");
        ((TextView) edit.findViewById(R.id.edtInputRssFeedUrl)).setText(movies);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit fetches the new URL before saving, so the test waits for the new key; the
        // releases key is replaced, not kept.
        Idle.until(() -> stored().containsKey(movies));
        assertEquals(Map.of(movies, "Movies", urlA, "A", urlB, "B"), stored());
        assertTrue(rows(list, R.id.text1).contains("Movies"));

        List<String> urls = rows(list, R.id.text2);
        // The long press selects A in action mode, and the tap then adds B to the selection.
        list.getChildAt(urls.indexOf(urlA)).performLongClick();
        list.performItemClick(list.getChildAt(urls.indexOf(urlB)), urls.indexOf(urlB), urls.indexOf(urlB));
        Idle.forMillis(0);
        // Delete removes both selected feeds at once, leaving only Movies.
        clickText(a, R.string.delete);
        assertEquals(Map.of(movies, "Movies"), stored());
        assertEquals(List.of(movies), rows(list, R.id.text2));
    }
}
