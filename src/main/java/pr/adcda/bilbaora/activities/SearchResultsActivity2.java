/*
 * Shows the search results for the query in the "q" extra, with one tab per provider that returned
 * results. The provider ids come either from the repository's concurrent set or from the user's
 * selection. A headless ResultsFragment tagged "abv" reports back through onResult. onResult
 * counts every callback, records each distinct non-null provider id, and refreshes the pager
 * adapter, which builds a SearchResultsFragment for each recorded provider. When the callback
 * count reaches the number of provider ids and nothing was recorded, a no-results panel offers a
 * concurrent retry. The recorded list, the count and the no-results flag are kept in the saved
 * state so they survive recreation.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.analytics.AnalyticsLogger;
import pr.adcda.bilbaora.config.AdManager;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.fragments.ResultsFragment;
import pr.adcda.bilbaora.fragments.SearchResultsFragment;

public class SearchResultsActivity2 extends NetworkActivity implements ResultsFragment.ResultListener {

    /**
     * Providers queried for this search; its length is the number of onResult callbacks that ends
     * loading.
     */
    private int[] providerIds;
    private String query;
    private ViewGroup loadingLayout;
    public TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Providers that produced results, in arrival order; the pager's tabs are built from this
     * list, so index i is the tab at position i.
     */
    private ArrayList<Integer> loadedProviders;
    private SearchPagerAdapter pagerAdapter;
    private ProviderRepository providerRepository;
    /**
     * Counts every onResult call, including null and duplicate ids, so it can exceed
     * loadedProviders.size().
     */
    private int loadedProviderCount;
    private AdManager adManager;
    public Toast pendingToast;
    boolean noResultsShowing;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These three values are read back in onCreate when savedInstanceState is non-null.
        savedInstanceState.putSerializable("no_results_showing", noResultsShowing);
        savedInstanceState.putSerializable("providers_loaded", loadedProviders);
        savedInstanceState.putSerializable("total_providers_loaded_count", loadedProviderCount);

        // Any exception from cancelling the toast, including a null field, is swallowed so saving
        // state still reaches super.
        try{
            pendingToast.cancel();
        } catch (Exception e) {

        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final int theme = sp.getInt("theme_preference2", 0);

        // Stored theme values below 6 select the light style and 6 or above the dark one; a
        // missing value defaults to 0, which gives light.
        if (theme < 6) {
            setTheme(R.style.AppTheme1_NoActionBar);
        } else {
            setTheme(R.style.AppTheme1_Dark_NoActionBar);
        }

        ThemeHelper.applyStatusBarColor(this);

        setContentView(R.layout.activity_search_results);
        providerRepository = ProviderRepository.getInstance(getApplicationContext());

        ((ProgressBar) findViewById(R.id.progressBar)).getIndeterminateDrawable()
                .setColorFilter(ThemeHelper.getThemeColor(this), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.toolbar).setBackgroundColor(ThemeHelper.getThemeColor(this));
        adManager = new AdManager(this);

        // Only the presence of the extra is checked, so a "concurrent" extra set to false still
        // selects the concurrent providers.
        if (getIntent().hasExtra("concurrent")) {
            providerIds = providerRepository.getConcurrentProviderIds();
        }
        else{
            providerIds = ProviderSelection.getSelectedProviderIds(getApplicationContext());
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadingLayout = (ViewGroup) findViewById(R.id.loadingLayout);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Keeps one page on each side of the current tab alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setBackgroundColor(ThemeHelper.getThemeColor(this));
        tabLayout.setTabTextColors(Color.parseColor("#e0e0e0"), Color.WHITE);

        // With a single provider the tab strip is hidden; toolbar elevation is zeroed only when
        // tabs are shown.
        if (providerIds.length == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            getDelegate().getSupportActionBar().setElevation(0.0F);
        }


        query = getIntent().getStringExtra("q");
        getDelegate().getSupportActionBar().setTitle(query);


        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public final void onPageSelected(int position) {
                try {
                    if (pendingToast != null && pendingToast.getView().isShown()) {
                        pendingToast.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public final void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout.setupWithViewPager(viewPager);

        if (savedInstanceState == null) // Create new fragment to retrieve data.
        {

            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_search_ad_enable_detail), false)) {
             // Ad check uses the counter before this launch's increment: with the default interval
             // 2, counter 0 gives 0 % 2 == 0 and passes, counter 1 gives 1 and is skipped.
             if (PrefStore.getSearchAdCounter(this) % PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_key_show_search_ad_every), 2) == 0 ) {
                 // Ads are skipped in the pro build
                 if (!"pro".equals("pro") && PrefStore.getAdMediator(adManager.activity).equals("adincube")) {
                     StartAppAd.showAd(adManager.activity);
                 }
             }
            }

            // The counter advances on every fresh launch, whether or not search ads are enabled.
            int counter = PrefStore.getSearchAdCounter(this);
            counter++;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("key_search_ad_counter", counter).apply();

            FragmentManager fm = getSupportFragmentManager();
            // Reuses an existing headless fragment with the same tag; only when none exists are
            // the spinner shown and the provider list reset.
            ResultsFragment resultsFragment = (ResultsFragment) fm.findFragmentByTag("abv");

            if (resultsFragment == null) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadedProviders = new ArrayList<>();

                resultsFragment = ResultsFragment.newInstance(query, providerIds);
                // Added with a tag and no container view, so the fragment has no UI and only
                // delivers results.
                fm.beginTransaction().add(resultsFragment, "abv").commit();
            }

        } else {
            // Restores loading progress; notifyDataSetChanged then rebuilds the tabs from the
            // restored list.
            loadedProviderCount = savedInstanceState.getInt("total_providers_loaded_count", 0);
            loadedProviders = (ArrayList<Integer>) savedInstanceState.getSerializable("providers_loaded");
            noResultsShowing = savedInstanceState.getBoolean("no_results_showing", false);
            pagerAdapter.notifyDataSetChanged();
            // The no-results panel is rebuilt from the flag because showNoResults also attaches
            // the retry listener.
            if (noResultsShowing) {
                showNoResults();
            }
        }

        String bannerNetwork = PrefStore.getBannerAdNetwork(adManager.activity);
        if (!"pro".equals("pro") && bannerNetwork.length() != 0) {
            adManager.activity.findViewById(R.id.banner_layout);
            PrefStore.getBannerAdNetwork(adManager.activity).equals("adincube");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar colour is reapplied on every resume.
        getDelegate().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getThemeColor(this)));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes to the parent activity, then still passes the item to super.
            NavUtils.navigateUpFromSameTask(this);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null providerId means a provider finished with nothing to show; it still counts toward
     * completion. Example with 3 providers and callbacks 5, null, null: the count becomes 3, the
     * list is [5], and the no-results panel is hidden.
     */
    @Override
    public final void onResult(Integer providerId) {
        loadedProviderCount++;

        if (providerId != null) {
            boolean alreadyLoaded = false;
            // Linear scan rejects a provider id already recorded, so repeated callbacks never add
            // a duplicate tab.
            for (int i = 0; i < loadedProviders.size(); i++) {
                if (providerId.intValue() == loadedProviders.get(i).intValue()) {
                    alreadyLoaded = true;
                }
            }

            if (!alreadyLoaded) {
                loadedProviders.add(providerId);
                // The spinner is hidden as soon as the first provider with results arrives, not
                // only after all have finished.
                loadingLayout.setVisibility(View.INVISIBLE);
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // Equality, not >=, so completion handling runs once, on the callback that brings the
        // count to providerIds.length.
        if (loadedProviderCount == providerIds.length) {
            if (loadedProviders.size() == 0) {
                loadingLayout.setVisibility(View.INVISIBLE);
                showNoResults();
            } else {
                findViewById(R.id.noResultsLayout).setVisibility(View.GONE);
                noResultsShowing = false;
            }
        }

    }

    /**
     * Shows the empty state and sets noResultsShowing so onSaveInstanceState preserves it.
     */
    private void showNoResults() {
        AnalyticsLogger.logNoResults(false);
        findViewById(R.id.noResultsLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvNoResults)).setText(getString(R.string.no_results_for) + " " + query);
        Button btnTryConcurrent = (Button) findViewById(R.id.btnTryConcurrent);
        btnTryConcurrent.setVisibility(View.VISIBLE);
        ViewCompat.setBackgroundTintList(
                btnTryConcurrent,
                ColorStateList.valueOf(ThemeHelper.getThemeColor(this))
        );

        findViewById(R.id.btnTryConcurrent).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AnalyticsLogger.logConcurrentSearch(query);
                // Relaunches this activity with the same query and the concurrent flag, then
                // finishes this instance so Back skips the empty result.
                Intent intent = new Intent(SearchResultsActivity2.this, SearchResultsActivity2.class);
                intent.putExtra("q", query);
                intent.putExtra("concurrent", true);
                startActivity(intent);
                SearchResultsActivity2.this.finish();
            }
        });


        noResultsShowing = true;
    }

    /**
     * Pages come only from loadedProviders. Because onResult only appends, an existing position
     * keeps its provider when new tabs are added.
     */
    public final class SearchPagerAdapter extends FragmentStatePagerAdapter {

        public SearchPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public final Fragment getItem(int index) {
            // Creates a fresh results fragment for the provider at this index; the state adapter
            // handles saving and restoring pages.
            return SearchResultsFragment.newInstance(loadedProviders.get(index).intValue(), query);
        }

        @Override
        public final int getCount() {
            // A null list, when no list has been created or restored yet, yields zero pages
            // instead of failing.
            return loadedProviders == null ? 0 : loadedProviders.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Tab title is the engine name the repository holds for that provider id.
            return providerRepository.getEngine(loadedProviders.get(position).intValue()).name;
        }
    }
}
