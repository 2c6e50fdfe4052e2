/*
 * Drives the app through Robolectric as a user would. Each test first runs the splash screen
 * through Ui.configure, so preferences and the provider repository hold a config. It then builds
 * activities, types into views, clicks action items, list rows and dialog buttons, and checks the
 * intents started, the preference values written and the rows HistoryDbHelper stores. All of this
 * shares the default SharedPreferences and history database of one application context, so tests
 * seed what they need after configure and read results back from the same stores. Each click
 * helper idles the main looper so posted work runs before the next assertion.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pr.adcda.bilbaora.Ui.find;
import static pr.adcda.bilbaora.Ui.latestDialog;
import static pr.adcda.bilbaora.Ui.press;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import net.ts.search.engine.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import hotchemi.android.rate.AppRate;
import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SearchHistoryActivity;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.activities.SettingsActivity2;
import pr.adcda.bilbaora.activities.SplashActivity;
import pr.adcda.bilbaora.config.DateFormatter;
import pr.adcda.bilbaora.database.HistoryDbHelper;
import pr.adcda.bilbaora.database.HistoryEntry;
import pr.adcda.bilbaora.policy_additions.PoliciesActivity;
import pr.adcda.bilbaora.rss.RssListActivity;
import pr.adcda.bilbaora.rss.RssMainActivity;
import standin.StandIn;

/** Jobs of the search screen, the settings, the search history and the Up arrow, run from their start as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * The Robolectric application; prefs(), the history database and the package manager shadow
     * all hang off it, so a write in one step is visible to activities built later in the same
     * test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the app as the launcher does: the splash screen stores the config, then opens the main screen. */
    private void configure() throws Exception {
        // Ui.configure returns the splash activity once it has started something; that first
        // intent must target MainActivity, which shows the config step finished and the policies
        // check passed.
        assertEquals(MainActivity.class.getName(), shadowOf(Ui.configure(app)).getNextStartedActivity().getComponent().getClassName());
    }

    /** The query of the results screen the activity opened, or null when it opened none. */
    private static String resultsQuery(Activity a) {
        // getNextStartedActivity consumes the intent, so a later call sees only later starts; this
        // is why each search is checked right after it is triggered.
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) return null;
        // A started intent for any other screen fails the test here instead of yielding a query.
        assertEquals(SearchResultsActivity2.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("q");
    }

    private static List<String> names(List<HistoryEntry> entries) {
        List<String> names = new ArrayList<>();
        for (HistoryEntry e : entries) names.add(e.name);
        return names;
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        // The history list holds HistoryEntry objects while the suggestion dropdown holds plain
        // strings; both become text so one assertion form fits either list.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i) instanceof HistoryEntry
                ? ((HistoryEntry) adapter.getItem(i)).name : adapter.getItem(i)));
        return rows;
    }

    /** Clicks the action bar (or action mode) item with this id. */
    private static void clickAction(Activity a, int id) {
        // Searches the whole decor view, so it reaches items of an action mode bar as well as the
        // regular action bar; when no item has the id, find returns null and performClick throws a
        // NullPointerException.
        find(a.getWindow().getDecorView(), ActionMenuItemView.class, v -> v.getItemData().getItemId() == id).performClick();
        // Idling for zero milliseconds runs work already posted to the main looper, such as menu
        // callbacks and adapter refreshes, before the caller asserts.
        Idle.forMillis(0);
    }

    private static void clickRow(ListView list, int position) {
        // The row view is passed as null; the listener gets the position and the adapter's id at
        // that position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        Idle.forMillis(0);
    }

    @Test
    public void searchOpensResultsKeepsTheQueryAndShowsTheStartDialogOnce() throws Exception {
        configure();
        // Seeds the start dialog config with display_after_n_searches set to 1, so an accepted
        // search can show the fragment tagged starting_fragment.
        prefs().edit().putString("start_dialog_json", new JSONObject().put("id", "s1").put("title", "T").put("descr", "D")
                .put("link", "").put("enable", true).put("display_after_n_searches", 1).toString()).commit();
        // setup runs create, start and resume; the controller is kept so the test can later
        // deliver a new intent and pause and resume the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AutoCompleteTextView input = main.findViewById(R.id.edtInputDomain);
        View fab = main.findViewById(R.id.myFAB);
        View clear = main.findViewById(R.id.imvClearText);

        input.setText("a");
        fab.performClick();
        // A one-character query is rejected as too short before any network check.
        assertEquals(main.getString(R.string.query_too_short), input.getError().toString());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network info makes the app see no connection; it is restored right
        // after the offline check so later searches can pass.
        shadowOf(cm).setActiveNetworkInfo(null);
        input.setText("ubuntu");
        fab.performClick();
        assertEquals(main.getString(R.string.alert_no_internet), input.getError().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Neither the too-short nor the offline attempt may have started the results screen.
        assertNull(resultsQuery(main));

        // The keyboard's search action runs the same search as the button, using the text still in
        // the box.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("ubuntu", resultsQuery(main));
        // The clear icon is visible while the box holds text; tapping it empties the box and hides
        // the icon.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        input.setText("linux");
        fab.performClick();
        assertEquals("linux", resultsQuery(main));
        Idle.forMillis(0);
        // The start dialog is a support DialogFragment found by tag once the looper idles; it is
        // dismissed so a later lookup shows whether it comes back.
        DialogFragment start = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("starting_fragment");
        assertNotNull(start);
        start.dismiss();

        // newIntent delivers an assistant search action to the running activity, with the query in
        // SearchManager.QUERY; the activity opens results for it without any typing.
        controller.newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "debian"));
        assertEquals("debian", resultsQuery(main));
        Idle.forMillis(0);
        // After dismissal, a further search does not add the start dialog again.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("starting_fragment"));

        // Pausing and resuming reloads the suggestion adapter, which lists the three queries
        // newest first; the history database holds them in the same order.
        controller.pause().resume();
        assertEquals(List.of("debian", "linux", "ubuntu"), rows(input.getAdapter()));
        assertEquals(List.of("debian", "linux", "ubuntu"), names(new HistoryDbHelper(app).getEntries()));
    }

    @Test
    public void rateDialogShowsWhenEnabledAndItsLaunchAndDayCountsAreMet() throws Exception {
        configure();
        // Reflection reaches AppRate's private static field so it can be cleared before this
        // test's MainActivity is built.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null); // a process-wide singleton holding an earlier test's app
        // The rate dialog is also gated by the app's own app_rate_enable preference, not only by
        // AppRate's counters.
        prefs().edit().putBoolean("app_rate_enable", true).commit();
        // Seeds AppRate's preference file with 5 launches and an install date two days back, 2 ×
        // 86400000 ms = 172800000 ms before now, so the launch and day counts are met.
        app.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 5)
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A framework AlertDialog, not the support one, must be showing once setup completes.
        assertTrue(dialog instanceof android.app.AlertDialog && dialog.isShowing());
    }

    @Test
    public void settingsChooseProvidersClientConcurrentSearchLinksAndTheme() throws Exception {
        configure();
        // Registers two apps that both answer a magnet VIEW intent; the client dialog later offers
        // only one of them.
        for (String pkg : new String[]{"org.example.torrent", "org.example.player"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.nonLocalizedLabel = pkg;
            // The shadow package manager returns these entries only for an intent matching on
            // action, data and the DEFAULT category.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("magnet:?xt=urn:btih:cd45dbf7e17267362dab3adc76320038abc710b9")).addCategory(Intent.CATEGORY_DEFAULT), info);
        }
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        // Idling lets the PreferenceFragment attach and fill its list before it is looked up by
        // the content id.
        Idle.forMillis(0);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView prefList = fragment.getView().findViewById(android.R.id.list);
        // Clicks a preference by finding the list row whose item is that exact Preference object;
        // a key with no row clicks nothing.
        Consumer<String> clickPref = key -> {
            for (int i = 0; i < prefList.getCount(); i++)
                if (prefList.getItemAtPosition(i) == fragment.findPreference(key)) clickRow(prefList, i);
        };
        // At start the summary names the two providers enabled by the stored config.
        assertEquals("Alder, Birch", fragment.findPreference("torrent_search_provider2").getSummary().toString());

        // providers: never none, select all, apply
        clickPref.accept("torrent_search_provider2");
        AlertDialog providers = latestDialog();
        ListView providerList = providers.findViewById(R.id.list_dialog);
        // Rows 0 and 1 start checked; unchecking row 0 and then row 1 would leave none, so row 1
        // stays checked. The neutral button then checks all and the positive one saves, giving
        // three names.
        clickRow(providerList, 0);
        clickRow(providerList, 1);
        assertTrue(providerList.isItemChecked(1));
        press(providers, AlertDialog.BUTTON_NEUTRAL);
        press(providers, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alder, Birch, Cedar", fragment.findPreference("torrent_search_provider2").getSummary().toString());

        // concurrent search: on after its warning; the provider choice then asks to turn it off
        clickPref.accept("concurrent_search");
        // Accepting the warning turns concurrent_search on.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("concurrent_search", false));
        clickPref.accept("torrent_search_provider2");
        // With concurrent search on, the provider choice first asks to turn it off; accepting
        // clears the preference, and the provider list then opens.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("concurrent_search", true));
        assertNotNull(latestDialog().findViewById(R.id.list_dialog));
        latestDialog().dismiss();

        // default torrent client: only the allowed installed one is offered
        clickPref.accept("default_torrent_client_key");
        // The client dialog's list is the first ListView under its decor view.
        ListView clients = find(latestDialog().getWindow().getDecorView(), ListView.class, v -> true);
        assertEquals(1, clients.getCount());
        clickRow(clients, 0);
        // Choosing the row stores the package name as the preference value and also shows it as
        // the summary.
        assertEquals("org.example.torrent", prefs().getString("default_torrent_client_key", null));
        assertEquals("org.example.torrent", fragment.findPreference("default_torrent_client_key").getSummary().toString());

        // rate us, contact, website, history, policies
        String[] keys = {"rate_us", "contact_us", "more", "search_history", "policy_and_terms"};
        List<String> opened = new ArrayList<>();
        for (String key : keys) {
            clickPref.accept(key);
            Intent i = shadowOf(settings).getNextStartedActivity();
            // Links opened through a chooser carry the real intent in EXTRA_INTENT; it is
            // unwrapped so each entry records the real target.
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
            // In-app screens are recorded by class name, outside links by their data string.
            opened.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        }
        assertEquals(List.of("market://details?id=net.ts.search.engine", "mailto:support%40example.org", "https://example.org/",
                SearchHistoryActivity.class.getName(), PoliciesActivity.class.getName()), opened);

        // switches: suggestions and history off take effect on the next search
        clickPref.accept("suggestions_enable");
        // Each click turns its switch off; the next MainActivity reads both settings during setup.
        clickPref.accept("search_history_enable");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView input = main.findViewById(R.id.edtInputDomain);
        input.setText("nothing kept");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("nothing kept", resultsQuery(main));
        // With suggestions off the box gets no adapter, and with history off the search writes no
        // entry.
        assertNull(input.getAdapter());
        assertTrue(new HistoryDbHelper(app).getEntries().isEmpty());

        // theme: third colour, dark; the app restarts from the splash screen in it
        clickPref.accept("pref_choose_theme");
        AlertDialog theme = latestDialog();
        ((ViewGroup) theme.findViewById(R.id.dialogThemeMainLayout)).getChildAt(2).performClick();
        // The third colour swatch was picked just before; this switch selects the dark variant.
        theme.findViewById(R.id.switchTheme).performClick();
        press(theme, AlertDialog.BUTTON_POSITIVE);
        // The chosen colour and the dark choice are saved together as one integer.
        assertEquals(8, prefs().getInt("theme_preference2", 0));
        // Saving the theme starts SplashActivity and finishes settings, so the app restarts under
        // the new theme, and a new MainActivity uses AppTheme3Dark.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertEquals(R.style.AppTheme3Dark, (int) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).callGetThemeResId());
    }

    @Test
    public void historyListsFiltersSearchesAgainAndDeletes() throws Exception {
        configure();
        HistoryDbHelper store = new HistoryDbHelper(app);
        // Five queries are stored oldest first, so the list shows them reversed, newest at the
        // top.
        for (String q : new String[]{"alpha", "beta", "gamma", "delta", "epsilon"}) store.addEntry(q);
        SearchHistoryActivity history = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
        Idle.forMillis(0);
        ListView list = history.findViewById(R.id.listViewSearchHistory);
        assertEquals(List.of("epsilon", "delta", "gamma", "beta", "alpha"), rows(list.getAdapter()));
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(store.getEntries().get(0).timestamp);
        View row = list.getAdapter().getView(0, null, list);
        // The row's second line shows the newest entry's timestamp formatted by DateFormatter.
        assertEquals(DateFormatter.format(time), ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // the search box filters; tap, search again: the main screen runs it
        clickAction(history, R.id.action_search);
        SearchView box = find(history.getWindow().getDecorView(), SearchView.class, v -> true);
        box.setQuery("ga", false);
        // Filtering runs off the main thread, so the test waits until the count settles instead of
        // asserting at once.
        Idle.until(() -> list.getCount() == 1);
        clickRow(list, 0);
        // Item 0 of the row's dialog searches again, starting MainActivity with the query in
        // SearchManager.QUERY; building MainActivity with that intent makes it open results for
        // gamma.
        latestDialog().getListView().performItemClick(null, 0, 0);
        Intent again = shadowOf(history).getNextStartedActivity();
        assertEquals("gamma", again.getStringExtra(SearchManager.QUERY));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        assertEquals("gamma", resultsQuery(main));
        box.setQuery("", false);
        Idle.until(() -> list.getCount() == 5);

        // tap, delete
        clickRow(list, 0);
        // Item 1 of the row's dialog deletes the tapped row. The search again added a new gamma at
        // the top, so deleting that top row leaves five, with the older gamma further down.
        latestDialog().getListView().performItemClick(null, 1, 1);
        Idle.until(() -> list.getCount() == 5);
        assertEquals(List.of("gamma", "delta", "gamma", "beta", "alpha"), rows(list.getAdapter()));

        // with a filter typed, a delete drops just that row at once
        box.setQuery("g", false);
        Idle.until(() -> list.getCount() == 2);
        clickRow(list, 0);
        latestDialog().getListView().performItemClick(null, 1, 1);
        // With the filter g, the two gamma rows match; deleting one drops the filtered count to 1
        // straight away, and clearing the filter shows four rows.
        Idle.until(() -> list.getCount() == 1);
        box.setQuery("", false);
        Idle.until(() -> list.getCount() == 4);

        // long press: several at once
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        clickRow(list, 3);
        clickAction(history, R.id.action_thrash_action_mode);
        assertEquals(List.of("delta", "beta"), rows(list.getAdapter()));
        assertEquals(List.of("delta", "beta"), names(store.getEntries()));

        // delete all after confirming, with a filter typed
        box.setQuery("b", false);
        Idle.until(() -> list.getCount() == 1);
        shadowOf(history).clickMenuItem(R.id.action_delete_all_history);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Delete all with the filter b typed still empties the whole store, not just the matching
        // row.
        Idle.until(() -> list.getCount() == 0);
        assertTrue(store.getEntries().isEmpty());
    }

    @Test
    public void upOnEachScreenOpensTheScreenItCameFrom() throws Exception {
        configure();
        // RssListActivity needs a feed URL and a title; the URL points at the loopback address on
        // the port StandIn.start returns.
        String feed = "http://127.0.0.1:" + StandIn.start() + "/rss/releases.xml";
        assertEquals(MainActivity.class.getName(), up(new Intent(app, SettingsActivity2.class)));
        assertEquals(MainActivity.class.getName(), up(new Intent(app, SearchResultsActivity2.class).putExtra("q", "ubuntu")));
        // The history screen's parent is settings, not the main screen.
        assertEquals(SettingsActivity2.class.getName(), up(new Intent(app, SearchHistoryActivity.class)));
        assertEquals(MainActivity.class.getName(), up(new Intent(app, RssMainActivity.class)));
        assertEquals(RssMainActivity.class.getName(), up(new Intent(app, RssListActivity.class).putExtra("rssUrl", feed).putExtra("rssTitle", "Releases")));
    }

    /**
     * Starts the screen, taps its Up arrow (which throws when the manifest names no parent), and gives the
     * screen it goes up to; Robolectric runs Activity.navigateUpTo without recording the intent.
     */
    private static String up(Intent screen) throws Exception {
        // Builds the activity class named by the intent together with that intent, so extras such
        // as q or rssUrl reach the screen.
        Activity a = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
        shadowOf(a).clickMenuItem(android.R.id.home);
        // The parent comes from NavUtils reading the activity's parent declaration, the same
        // target the Up click navigates to.
        return NavUtils.getParentActivityIntent(a).getComponent().getClassName();
    }
}
