/*
 * Robolectric tests pinning the config rules: engine JSON parsing, result parsing and its seeders
 * filter, how saved provider choices fall back to preferred ones, preference defaults, the
 * start-dialog gate and the search URL format. Tests write settings straight into the default
 * shared preferences that the code reads. Several steps within one test depend on the state left
 * by the step before.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.ts.search.engine.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.SearchResultParser;
import pr.adcda.bilbaora.config.TorrentIntents;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.model.SearchItem;
import pr.adcda.bilbaora.urls.UrlBuilder;

/** Rules of the config part: engine and result parsing, provider choice, stored settings, search URLs. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    /**
     * Application context from Robolectric, used by every call that reads preferences or the
     * database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Engine URLs and the api_key preference are given as Base64 of their UTF-8 text, which the
     * code under test decodes.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A complete, valid engine; each call builds a fresh object, so a test can remove keys without
     * affecting the others.
     */
    private static JSONObject engineJson() throws Exception {
        return new JSONObject().put("id", 7).put("name", "Seven").put("enable", true).put("loadmore_supported", false)
                .put("supported_categories", new JSONArray("[1,4]")).put("supported_sort_orders", new JSONArray("[2]"))
                .put("search_url", b64("https://s.example/q")).put("get_magnet_endpoint", b64("https://s.example/m"));
    }

    @Test
    public void engineFromJsonDecodesUrlsAndAMissingRequiredKeyGivesNull() throws Exception {
        SearchEngine e = SearchEngine.fromJson(engineJson());
        assertEquals(7, e.id);
        assertEquals("Seven", e.name);
        assertTrue(e.enabled);
        assertFalse(e.loadMoreSupported);
        assertArrayEquals(new int[]{1, 4}, e.supportedCategories);
        assertArrayEquals(new int[]{2}, e.supportedSortOrders);
        assertEquals("https://s.example/q", e.searchUrl);
        assertEquals("https://s.example/m", e.magnetEndpoint);

        JSONObject noUrls = engineJson();
        noUrls.remove("search_url");
        noUrls.remove("get_magnet_endpoint");
        // Missing URL keys are allowed and give an empty searchUrl rather than null.
        assertEquals("", SearchEngine.fromJson(noUrls).searchUrl);
        for (String key : new String[]{"id", "name", "enable", "loadmore_supported", "supported_categories", "supported_sort_orders"}) {
            JSONObject o = engineJson();
            o.remove(key);
            // Any one of these six keys missing makes fromJson return null; the key name is the
            // assertion message.
            assertNull(key, SearchEngine.fromJson(o));
        }
    }

    /**
     * A complete result entry; magnet is derived from the title so entries differ, and provider_id
     * is always 5.
     */
    private static JSONObject result(String title, String seeds) throws Exception {
        return new JSONObject().put("title", title).put("size", "1 GB").put("genre", "Video").put("leechs", "3")
                .put("date", "2019-01-05").put("magnet", "magnet:?xt=" + title).put("seeds", seeds).put("provider_id", 5);
    }

    private List<String> parsedTitles(JSONArray results) throws Exception {
        List<String> titles = new ArrayList<>();
        for (SearchItem i : SearchResultParser.parseResults(new JSONObject().put("results", results), ctx)) titles.add(i.title);
        return titles;
    }

    @Test
    public void parserMapsFieldsAndABadEntryCutsTheList() throws Exception {
        JSONObject bad = result("b", "2");
        bad.remove("magnet");
        // Order a, bad, c: the entry without magnet is second.
        JSONArray results = new JSONArray().put(result("a", "1").put("magnet_page_param", "p")).put(bad).put(result("c", "3"));
        List<SearchItem> items = SearchResultParser.parseResults(new JSONObject().put("results", results), ctx);
        // Parsing stops at the bad entry, so c after it is lost too and only a remains.
        assertEquals(1, items.size());
        SearchItem a = items.get(0);
        // JSON genre, leechs and seeds land in category, leechers and seeders; the empty field
        // between magnet and 1 shows torrentLink is an empty string, since a null would print as
        // null.
        assertEquals("a|1 GB|Video|3|2019-01-05|magnet:?xt=a||1|5|p", a.title + "|" + a.size + "|" + a.category + "|"
                + a.leechers + "|" + a.date + "|" + a.magnet + "|" + a.torrentLink + "|" + a.seeders + "|" + a.providerId + "|" + a.magnetPageParam);
        // No results key gives an empty list, not an exception.
        assertTrue(SearchResultParser.parseResults(new JSONObject(), ctx).isEmpty());
    }

    @Test
    public void noSeedersFilterDropsZeroSeedsButKeepsNonNumbers() throws Exception {
        JSONArray results = new JSONArray().put(result("zero", "0")).put(result("some", "12")).put(result("odd", "n/a"));
        // The filter is off by default, so all three are kept.
        assertEquals(List.of("zero", "some", "odd"), parsedTitles(results));
        prefs().edit().putBoolean("no_seeders_checkbox", true).commit();
        // "0" is dropped, while "n/a", which is not a number, is kept.
        assertEquals(List.of("some", "odd"), parsedTitles(results));
    }

    @Test
    public void selectedProvidersAreFilteredByEnabledEnginesElsePreferred() throws Exception {
        prefs().edit().putString("preferred_providers", "[3,5]").commit();
        // With no saved choice, the preferred_providers JSON array is returned.
        assertArrayEquals(new int[]{3, 5}, ProviderSelection.getSelectedProviderIds(ctx));

        ProviderRepository repo = Ui.freshRepository(ctx);
        repo.addProvider(new SearchEngine(1, "one", true, true, "", new int[]{1}, new int[]{1}, "u1"));
        repo.addProvider(new SearchEngine(2, "two", false, true, "", new int[]{1}, new int[]{1}, "u2"));
        ProviderSelection.saveSelectedProviderIds(ctx, 1, 2, 9);
        // From 1, 2 and 9 only 1 is kept: 2 is stored but disabled and 9 is not stored.
        assertArrayEquals(new int[]{1}, ProviderSelection.getSelectedProviderIds(ctx));
        ProviderSelection.saveSelectedProviderIds(ctx, 2, 9);
        // When no saved id survives the filter, the preferred list comes back.
        assertArrayEquals(new int[]{3, 5}, ProviderSelection.getSelectedProviderIds(ctx));
        ProviderSelection.saveSelectedProviderIds(ctx); // none checked
        assertArrayEquals(new int[]{3, 5}, ProviderSelection.getSelectedProviderIds(ctx));
    }

    @Test
    public void preferredProvidersAndTorrentClientsFallBack() {
        // Without the preference, or with text that is not a JSON array, the fallback is {0}.
        assertArrayEquals(new int[]{0}, PrefStore.getPreferredProviders(ctx));
        prefs().edit().putString("preferred_providers", "not json").commit();
        assertArrayEquals(new int[]{0}, PrefStore.getPreferredProviders(ctx));

        // While unset, the very array TorrentIntents.torrentClientPackages is returned, not a
        // copy.
        assertSame(TorrentIntents.torrentClientPackages, PrefStore.getTorrentClients(ctx));
        prefs().edit().putString("supported_torrent_clients", "[\"a.b\",\"c.d\"]").commit();
        assertArrayEquals(new String[]{"a.b", "c.d"}, PrefStore.getTorrentClients(ctx));
    }

    @Test
    public void startDialogShowsOnlyAfterMoreThanNSearchesAndOncePerId() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String count = a.getString(R.string.pref_key_search_pressed_count);
        prefs().edit().putInt(count, 10).commit();
        // No start_dialog_json is stored, so no dialog shows even after 10 searches.
        assertFalse(PrefStore.showStartDialog(a));

        JSONObject cfg = new JSONObject().put("id", "d1").put("title", "T").put("descr", "D").put("link", "")
                .put("enable", true).put("display_after_n_searches", 3);
        prefs().edit().putString("start_dialog_json", cfg.toString()).putInt(count, 3).commit();
        // The count must be more than display_after_n_searches: 3 searches with n = 3 is not
        // enough.
        assertFalse(PrefStore.showStartDialog(a));
        prefs().edit().putInt(count, 4).commit();
        // 4 > 3 shows it; the fragment is added once the main looper runs.
        assertTrue(PrefStore.showStartDialog(a));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("starting_fragment"));
        // The same id d1 is not shown a second time.
        assertFalse(PrefStore.showStartDialog(a));

        prefs().edit().putString("start_dialog_json", cfg.put("id", "d2").put("enable", false).toString()).commit();
        // A new id does not help while enable is false.
        assertFalse(PrefStore.showStartDialog(a));
    }

    @Test
    public void urlBuilderAppendsEncodedValuesKeyAndToken() {
        prefs().edit().putString("api_key", b64("k1")).commit();
        // Values are percent-encoded (space as %20, & as %26); with no token stored, token is
        // empty.
        assertEquals("https://s.example/search?q=a%20b%26c&sort=seeders&cat=0&page=2&adult=1&providers=1%2C4&concurrent=0&key=k1&token=",
                UrlBuilder.build("https://s.example/search", "a b&c", "seeders", "0", 2, true, new int[]{1, 4}, false, ctx).toString());
        PrefStore.setP7Token(ctx, "t9");
        // An existing query stays first, and the stored token is appended.
        assertEquals("https://s.example/search?v=2&q=x&sort=s&cat=c&page=1&adult=0&providers=3&concurrent=1&key=k1&token=t9",
                UrlBuilder.build("https://s.example/search?v=2", "x", "s", "c", 1, false, new int[]{3}, true, ctx).toString());
    }
}
