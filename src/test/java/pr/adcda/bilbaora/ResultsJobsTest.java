/*
 * Runs the search results screen end to end against providers named Alder, Birch and Cedar. Each
 * test calls configure() first, then search(), which types a query on the main screen, presses the
 * FAB and builds SearchResultsActivity2 from the started Intent, keeping its controller in shown
 * for lifecycle steps. tab() waits for a named tab, selects it and returns the RecyclerView of the
 * SearchResultsFragment whose providerId matches that provider. rows() reads texts by binding
 * fresh view holders, act() and pick() drive the row action dialog, and install() registers
 * packages that handle magnet links.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pr.adcda.bilbaora.Ui.latestDialog;
import static pr.adcda.bilbaora.Ui.press;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.ts.search.engine.R;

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
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.fragments.SearchResultsFragment;

/** Jobs 3 (results: one tab per provider) and 4 (a provider's list and its actions), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {
    /**
     * Magnet of the Debian netinst row, expected both when it is opened and when it is copied.
     */
    private static final String DEBIAN_MAGNET = "magnet:?xt=urn:btih:c7209a9d392813c3a54a8c821de50c42c30a3f13&dn=Debian%20GNU/Linux%2012.5.0%20amd64%20netinst";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the results screen last opened by search(), used to pause, restart or recreate
     * it.
     */
    private ActivityController<SearchResultsActivity2> shown;

    /** Starts the app as the launcher does: the splash screen stores the config, then opens the main screen. */
    private void configure() throws Exception {
        Ui.configure(app);
    }

    /** Searches q from the main screen and opens the results screen that it starts. */
    private SearchResultsActivity2 search(String q) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.edtInputDomain)).setText(q);
        main.findViewById(R.id.myFAB).performClick();
        shown = Robolectric.buildActivity(SearchResultsActivity2.class, shadowOf(main).getNextStartedActivity()).setup();
        return shown.get();
    }

    private static Set<String> tabs(SearchResultsActivity2 a) {
        Set<String> names = new TreeSet<>();
        // A TreeSet sorts the names and drops duplicates, so comparisons with Set.of ignore tab
        // order.
        for (int i = 0; i < a.tabLayout.getTabCount(); i++) names.add(String.valueOf(a.tabLayout.getTabAt(i).getText()));
        return names;
    }

    /** Taps the tab named name once its provider has loaded; gives that tab's list. */
    private RecyclerView tab(SearchResultsActivity2 a, String name) {
        // Tabs appear as providers load, so the wait comes before the lookup.
        Idle.until(() -> tabs(a).contains(name));
        for (int i = 0; i < a.tabLayout.getTabCount(); i++)
            if (name.equals(String.valueOf(a.tabLayout.getTabAt(i).getText()))) a.tabLayout.getTabAt(i).select();
        // Runs the selection's queued work so the tab's fragment exists and has its view.
        Idle.forMillis(0);
        // Fragments are matched by the repository's provider id, so the lookup does not depend on
        // tab position.
        int id = ProviderRepository.getInstance(app).findEngine(name).id;
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof SearchResultsFragment && ((SearchResultsFragment) f).providerId == id) return f.getView().findViewById(R.id.detailRecycleView);
        throw new AssertionError("no list for " + name);
    }

    /** The texts of the list's rows in the given field, as the adapter binds them. */
    private static List<String> rows(RecyclerView list, int field) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binding each position into a new holder reads every row, laid out or not, without
            // touching the list's own views.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(field)).getText().toString());
        }
        return texts;
    }

    /** In the latest dialog's list, taps the row that starts with text (or the row at that position). */
    private static AlertDialog pick(ListView list, Object row) {
        // row is either an Integer position or a text prefix: row.equals(i) can match only an
        // Integer, while startsWith matches text. Every matching row is clicked, so an Integer 1
        // also clicks any row starting with 1.
        for (int i = 0; i < list.getCount(); i++)
            if (row.equals(i) || list.getItemAtPosition(i).toString().startsWith(String.valueOf(row))) list.performItemClick(null, i, i);
        Idle.forMillis(0);
        // Gives whatever dialog is latest after the click, which may be one the click opened.
        return latestDialog();
    }

    /** Taps a row of the list and, in the action dialog that follows, the given action. */
    private static void act(RecyclerView list, int row, int action) {
        // Resetting first lets the wait below see only the dialog this tap opens, not one left
        // from an earlier act().
        ShadowDialog.reset();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so row must
        // be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        pick(latestDialog().getListView(), action);
    }

    private void install(String... packages) {
        for (String pkg : packages) {
            // Each package gets an activity named <pkg>.Open, e.g. org.example.torrent.Open, with
            // a DEFAULT VIEW filter for the magnet scheme, so the package manager lists it as a
            // magnet handler.
            ComponentName c = new ComponentName(pkg, pkg + ".Open");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter magnet = new IntentFilter(Intent.ACTION_VIEW);
            magnet.addCategory(Intent.CATEGORY_DEFAULT);
            magnet.addDataScheme("magnet");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, magnet);
        }
    }

    @Test
    public void selectedProvidersGiveOneNamedTabEachThatHasResults() throws Exception {
        configure();
        // Three providers are selected, but a tab is made only for those that return rows, hence
        // two.
        ProviderSelection.saveSelectedProviderIds(app, 1, 2, 3);
        SearchResultsActivity2 a = search("ubuntu");
        Idle.until(() -> tabs(a).size() == 2);
        // The extra 300 ms gives a late third tab time to appear before the set is checked.
        Idle.forMillis(300);
        assertEquals(Set.of("Alder", "Cedar"), tabs(a)); // Birch has no "ubuntu"
        assertEquals(List.of("Ubuntu 24.04 LTS Desktop amd64"), rows(tab(a, "Cedar"), R.id.tvTitle));
        assertEquals(View.GONE, a.findViewById(R.id.noResultsLayout).getVisibility());
    }

    @Test
    public void noResultsButtonSearchesAgainOverAllEnabledProviders() throws Exception {
        configure();
        SearchResultsActivity2 a = search("gimp"); // only Cedar, which is not among the preferred providers, has it
        Idle.until(() -> a.findViewById(R.id.noResultsLayout).getVisibility() == View.VISIBLE);
        assertEquals("No results for gimp", ((TextView) a.findViewById(R.id.tvNoResults)).getText().toString());
        // The button finishes this screen and starts it again with the concurrent extra set.
        a.findViewById(R.id.btnTryConcurrent).performClick();
        Intent again = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        assertTrue(again.getBooleanExtra("concurrent", false));
        // The concurrent search covers all enabled providers, yet only Cedar has rows, so it is
        // the only tab.
        SearchResultsActivity2 all = Robolectric.buildActivity(SearchResultsActivity2.class, again).setup().get();
        assertEquals(List.of("GIMP 2.10.38 Windows installer"), rows(tab(all, "Cedar"), R.id.tvTitle));
        assertEquals(Set.of("Cedar"), tabs(all));
    }

    @Test
    public void listShowsRowsPagesAtTheEndAndPullToRefreshReloadsPageOne() throws Exception {
        configure();
        RecyclerView list = tab(search("linux"), "Alder");
        assertEquals("Debian GNU/Linux 12.5.0 amd64 netinst|628 MB|1520|64|2024-02-10", String.join("|", rows(list, R.id.tvTitle).get(0),
                rows(list, R.id.tvSize).get(0), rows(list, R.id.tvSeeders).get(0), rows(list, R.id.tvLeechers).get(0), rows(list, R.id.tvDate).get(0)));
        // The first page holds 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());

        // Scrolling far past the end asks for the next page, which adds two rows: 10 becomes 12.
        list.scrollBy(0, 100000);
        Idle.until(() -> list.getAdapter().getItemCount() == 12);
        // The extra 200 ms lets any further page request fire, so 12 is the settled count.
        Idle.forMillis(200);
        assertEquals(List.of("SuperTuxKart 1.4 Linux x86_64", "0 A.D. Alpha 26 Linux"), rows(list, R.id.tvTitle).subList(10, 12));
        shown.pause().stop().restart().start().resume(); // the user leaves and comes back
        // After coming back the list keeps its 12 rows instead of reloading page one.
        Idle.forMillis(500);
        assertEquals(12, list.getAdapter().getItemCount());

        // a pull down ends in the refresh listener (its end animation doesn't run under Robolectric)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // Refreshing reloads page one, so the count drops from 12 back to 10.
        Idle.until(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Debian GNU/Linux 12.5.0 amd64 netinst", rows(list, R.id.tvTitle).get(0));
    }

    @Test
    public void listReadInTheBackgroundReachesTheAdapterOnTheMainThread() throws Exception {
        configure();
        // Turns on the background database read that the test then holds back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_use_asynctask_to_load_from_db", true).commit();
        RecyclerView alder = tab(search("linux"), "Alder");
        Idle.until(() -> alder.getAdapter().getItemCount() == 10);
        // From here AsyncTasks queue on this paused executor until runAll.
        PausedExecutorService reads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(reads);
        RecyclerView again = tab(shown.recreate().get(), "Alder"); // the device turns
        // runAll finishes the background reads, but their results still wait on the main looper.
        reads.runAll();
        assertEquals(0, again.getAdapter().getItemCount()); // nothing changes under the list until the main thread runs
        // Running the main looper hands the read to the adapter: 0 becomes 10.
        Idle.forMillis(0);
        assertEquals(10, again.getAdapter().getItemCount());
    }

    @Test
    public void categoryDialogReloadsTheTabWithTheChoice() throws Exception {
        configure();
        SearchResultsActivity2 a = search("linux");
        RecyclerView alder = tab(a, "Alder");
        // The category menu opens a list dialog; picking Games and pressing positive reloads the
        // open tab.
        shadowOf(a).clickMenuItem(R.id.action_category);
        press(pick(latestDialog().findViewById(R.id.list_dialog), "Games"), AlertDialog.BUTTON_POSITIVE);
        // Alder then holds only its two Games rows.
        Idle.until(() -> alder.getAdapter().getItemCount() == 2);
        assertEquals(List.of("SuperTuxKart 1.4 Linux x86_64", "0 A.D. Alpha 26 Linux"), rows(alder, R.id.tvTitle));
        assertEquals(List.of("Debian GNU/Linux Reference Manual (PDF)"), rows(tab(a, "Birch"), R.id.tvTitle));
    }

    @Test
    public void sortDialogForAllReloadsEveryTabInTheChosenOrder() throws Exception {
        configure();
        SearchResultsActivity2 a = search("blender");
        // Both tabs are opened first so their lists exist before the sort.
        RecyclerView birch = tab(a, "Birch");
        RecyclerView alder = tab(a, "Alder");
        shadowOf(a).clickMenuItem(R.id.action_sort);
        AlertDialog sort = pick(latestDialog().findViewById(R.id.list_dialog), "Latest");
        ((CheckBox) sort.findViewById(R.id.checkbox)).performClick(); // for all
        press(sort, AlertDialog.BUTTON_POSITIVE);
        // Each tab reloads asynchronously, so the test waits until its rows come in the Latest
        // order.
        Idle.until(() -> rows(alder, R.id.tvTitle).equals(List.of("Sintel 4K (Blender open movie)", "Big Buck Bunny 1080p (Blender open movie)")));
        Idle.until(() -> rows(birch, R.id.tvTitle).equals(List.of("Tears of Steel 1080p (Blender open movie)",
                "Big Buck Bunny 720p (Blender open movie)", "Elephants Dream (Blender open movie)")));
    }

    @Test
    public void rowWithoutMagnetAsksTheServerThenOpensInTheDefaultClient() throws Exception {
        configure();
        install("org.example.torrent", "org.example.magnetclient");
        // Stores the default client by package; opening a row then targets that package directly.
        ProviderSelection.saveDefaultTorrentClient("org.example.magnetclient", app);
        SearchResultsActivity2 a = search("linux");
        act(tab(a, "Alder"), 2, 0); // Fedora: no magnet in the results
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("org.example.magnetclient", open.getPackage());
        // The magnet is the one the server returned for that row when asked.
        assertEquals("magnet:?xt=urn:btih:358c1d2461fdad8eaa6eb8ad9fa9a49754857213&dn=Fedora%20Linux%2040%20Workstation%20x86_64%20Live",
                open.getDataString());
    }

    @Test
    public void withoutDefaultClientOpenOffersTheAllowedClientsElseTheStore() throws Exception {
        configure();
        SearchResultsActivity2 a = search("linux");
        RecyclerView alder = tab(a, "Alder");
        // Nothing installed handles magnet links yet, so opening shows the no-client alert, whose
        // positive button opens the store page.
        act(alder, 0, 0);
        assertEquals(app.getString(R.string.alert_no_torrent_client), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The store page is for org.example.torrent.
        assertEquals("market://details?id=org.example.torrent", shadowOf(a).getNextStartedActivity().getDataString());

        // All three packages get a magnet filter, yet only two are offered below, so the chooser
        // keeps only allowed clients.
        install("org.example.torrent", "org.example.player", "org.example.magnetclient");
        act(alder, 0, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Set<String> offered = new TreeSet<>();
        // The chooser's own EXTRA_INTENT plus its initial intents make up the whole offer, and
        // each must carry the Debian magnet.
        List<Parcelable> intents = new ArrayList<>(List.of(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        intents.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : intents) {
            offered.add(((Intent) p).getPackage());
            assertEquals(DEBIAN_MAGNET, ((Intent) p).getDataString());
        }
        assertEquals(Set.of("org.example.magnetclient", "org.example.torrent"), offered);
    }

    @Test
    public void shareAndCopyTheMagnetAndTheTorrentLink() throws Exception {
        configure();
        SearchResultsActivity2 a = search("linux");
        RecyclerView alder = tab(a, "Alder");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String torrent = "https://cdimage.debian.org/debian-cd/12.5.0/amd64/bt-dvd/debian-12.5.0-amd64-DVD-1.iso.torrent";
        String dvdMagnet = "magnet:?xt=urn:btih:5e4b4ce406704844625b1011bca6c8a92a96de15&dn=Debian%20GNU/Linux%2012.5.0%20amd64%20DVD%201";
        // Expected text per action 1 to 4: share magnet, copy magnet, share torrent, copy torrent;
        // odd actions share and even ones copy.
        String[] expected = {dvdMagnet, dvdMagnet, torrent, torrent};
        for (int action = 1; action <= 4; action++) {
            act(alder, 1, action); // Debian DVD: has a torrent link, so 5 actions
            if (action % 2 == 1) {
                // Shares go through a chooser, so the SEND Intent is its EXTRA_INTENT.
                Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, share.getAction());
                assertEquals(expected[action - 1], share.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals(expected[action - 1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
                assertEquals(app.getString(R.string.link_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
            }
        }
        act(alder, 0, 2); // Debian netinst: no torrent link, so 3 actions
        // The action list has 3 entries for a row without a torrent link, and action 2 copies its
        // magnet.
        assertEquals(3, latestDialog().getListView().getCount());
        assertEquals(DEBIAN_MAGNET, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
