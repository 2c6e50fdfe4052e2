/*
 * Checks the storage rules under the screens. HistoryDbHelper keeps every query including repeats,
 * newest first, and deletes by row index; SuggestionDbHelper refuses duplicates; the history
 * adapter filters by name prefix ignoring case. ProviderRepository keeps engines, per-provider
 * results and per-provider selection states, and its reset drops results and states but keeps
 * engines. The filter helper runs an adapter's asynchronous filter and pumps the main looper until
 * its callback fires.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Filterable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.ts.search.engine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pr.adcda.bilbaora.activities.SearchHistoryActivity;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.database.HistoryDbHelper;
import pr.adcda.bilbaora.database.HistoryEntry;
import pr.adcda.bilbaora.database.SuggestionDbHelper;
import pr.adcda.bilbaora.model.ProviderState;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.model.SearchItem;

/** Rules of the stores: search history, suggestions, the history filter, the provider repository. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Runs the adapter's filter as a SearchView would and waits for its result on the main thread. */
    public static void filter(Filterable adapter, String query) throws InterruptedException {
        // A one-element array lets the callback set the flag, since a lambda may capture only
        // effectively final locals.
        boolean[] done = {false};
        adapter.getFilter().filter(query, count -> done[0] = true);
        // The filter posts its result to the main looper, so the loop idles it and sleeps up to
        // 400 times for 10 ms each, about four seconds, before the assert fails.
        for (int i = 0; i < 400 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done[0]);
    }

    private static List<String> names(List<HistoryEntry> entries) {
        List<String> names = new ArrayList<>();
        for (HistoryEntry e : entries) names.add(e.name);
        return names;
    }

    @Test
    public void historyKeepsRepeatsNewestFirstAndDeletesById() {
        HistoryDbHelper history = new HistoryDbHelper(ctx);
        // addEntry returns true for every insert, including the repeated a.
        for (String q : new String[]{"a", "b", "a", "c"}) assertTrue(history.addEntry(q));
        List<HistoryEntry> entries = history.getEntries();
        assertEquals(List.of("c", "a", "b", "a"), names(entries));
        // entries.get(1) is the newer a; deleting by its index removes only that row and keeps the
        // older a.
        assertTrue(history.deleteEntry(entries.get(1).index));
        assertEquals(List.of("c", "b", "a"), names(history.getEntries()));
        // That index no longer exists, so a second delete reports false.
        assertFalse(history.deleteEntry(entries.get(1).index));
    }

    @Test
    public void suggestionsHaveNoDuplicatesNewestFirst() {
        SuggestionDbHelper suggestions = new SuggestionDbHelper(ctx);
        assertTrue(suggestions.addSuggestion("x"));
        assertTrue(suggestions.addSuggestion("y"));
        // A repeated suggestion is refused with false and not moved, so the list reads y then x.
        assertFalse(suggestions.addSuggestion("x"));
        assertEquals(List.of("y", "x"), suggestions.getSuggestions());
    }

    @Test
    public void historyFilterMatchesNamePrefixIgnoringCase() throws Exception {
        HistoryDbHelper history = new HistoryDbHelper(ctx);
        for (String q : new String[]{"Weather", "the weather", "web"}) history.addEntry(q);
        SearchHistoryActivity activity = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
        SearchHistoryActivity.HistoryAdapter adapter =
                (SearchHistoryActivity.HistoryAdapter) ((ListView) activity.findViewById(R.id.listViewSearchHistory)).getAdapter();
        filter(adapter, "WE");
        // A case-blind prefix match keeps Weather and web but drops the weather, where the match
        // is not at the start; the newest entry, web, comes first.
        assertEquals(List.of("web", "Weather"), List.of(adapter.getEntry(0).name, adapter.getEntry(1).name));
        assertEquals(2, adapter.getCount());
        // An empty query restores all three rows.
        filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    private static SearchItem item(String title, int providerId) {
        // Each argument is a distinct string, so the joined check later shows which constructor
        // argument lands in which field.
        return new SearchItem(title, "d-" + title, "cat", "up", "size", "mag", "tor", "hash", providerId, "desc");
    }

    private static List<String> titles(List<SearchItem> items) {
        List<String> titles = new ArrayList<>();
        for (SearchItem i : items) titles.add(i.title);
        return titles;
    }

    @Test
    public void repositoryStoresEnginesResultsAndStatesAndResetKeepsEngines() throws Exception {
        // Ui.freshRepository clears the singleton, so no engines from earlier tests remain.
        ProviderRepository repo = Ui.freshRepository(ctx);
        repo.addProvider(new SearchEngine(4, "four", true, true, "m4", new int[]{1, 2}, new int[0], "u4"));
        repo.addProvider(new SearchEngine(2, "two", false, false, "m2", new int[]{3}, new int[]{5, 6}, "u2"));
        List<SearchEngine> engines = repo.getProviders();
        // Providers come back in insertion order, 4 then 2, not sorted by id.
        assertEquals(List.of(4, 2), List.of(engines.get(0).id, engines.get(1).id));
        SearchEngine two = repo.getEngine(2);
        assertEquals("two|false|false|m2|u2", two.name + "|" + two.enabled + "|" + two.loadMoreSupported + "|" + two.magnetEndpoint + "|" + two.searchUrl);
        assertArrayEquals(new int[]{3}, two.supportedCategories);
        assertArrayEquals(new int[]{5, 6}, two.supportedSortOrders);
        assertArrayEquals(new int[0], repo.getEngine(4).supportedSortOrders);
        assertNull(repo.getEngine(9));
        assertEquals(4, repo.findEngine("four").id);
        assertNull(repo.findEngine("nine"));
        // Of the two engines only 4, built with true for both flags, is in the concurrent id list.
        assertArrayEquals(new int[]{4}, repo.getConcurrentProviderIds());

        // Items are filed by providerId; provider 4 gets a and c in their saved order, provider 2
        // gets b.
        repo.saveResults(new ArrayList<>(List.of(item("a", 4), item("b", 2), item("c", 4))));
        assertEquals(List.of("a", "c"), titles(repo.getResults(4)));
        SearchItem a = repo.getResults(4).get(0);
        // The fields are joined in a different order from the constructor arguments, which pins
        // the mapping: for example the second argument, d-a, ends up in size.
        assertEquals("d-a|cat|up|size|mag|tor|hash|4|desc", a.size + "|" + a.category + "|" + a.leechers + "|" + a.date
                + "|" + a.magnet + "|" + a.torrentLink + "|" + a.seeders + "|" + a.providerId + "|" + a.magnetPageParam);
        // Clearing provider 4's results leaves provider 2's results intact.
        repo.clearResults(4);
        assertTrue(repo.getResults(4).isEmpty());
        assertEquals(List.of("b"), titles(repo.getResults(2)));

        ProviderState state = new ProviderState();
        state.providerId = 4;
        state.categoryIndex = 2;
        state.dateIndex = 3;
        repo.saveState(state);
        // Passing -1 for the category keeps the stored categoryIndex 2 while dateIndex becomes 1.
        repo.updateSelection(4, -1, 1);
        assertEquals(List.of(2, 1), List.of(repo.getState(4).categoryIndex, repo.getState(4).dateIndex));
        // clearRegCat resets only categoryIndex, to 0.
        repo.clearRegCat(4);
        assertEquals(0, repo.getState(4).categoryIndex);

        // After reset, results and states are gone but both engines remain.
        repo.reset();
        assertTrue(repo.getResults(2).isEmpty());
        assertNull(repo.getState(4));
        assertEquals(2, repo.getProviders().size());
    }
}
