/*
 * Runs the search start screen. The user types or speaks a query into an autocomplete field, and
 * validateQuery checks the network and the query length. performSearch then writes the query to
 * counters, the suggestion and history stores and preferences, and launchResults opens
 * SearchResultsActivity2. A search can start from the keyboard search action, the floating button,
 * or an intent carrying the Google search action, which both onCreate and onNewIntent handle.
 * onResume reloads suggestions, may start a remote config fetch and attaches the watcher that
 * keeps the clear button in step with the field. A fresh creation either runs the rating flow or
 * calls recordLaunch, which counts launches and shows a splash ad on every Nth one.
 */
package pr.adcda.bilbaora.activities;

import hotchemi.android.rate.AppRate;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.Mrec;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.adapter.SuggestionAdapter;
import pr.adcda.bilbaora.analytics.AnalyticsLogger;
import pr.adcda.bilbaora.config.AdManager;
import pr.adcda.bilbaora.config.ConfigFetcher;
import pr.adcda.bilbaora.config.HttpUtils;
import pr.adcda.bilbaora.config.InputUtils;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.database.HistoryDbHelper;
import pr.adcda.bilbaora.database.SuggestionDbHelper;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.rss.RssMainActivity;

public class MainActivity extends NetworkActivity {
    /**
     * Read by every search path. It is assigned in onCreate after the clear button's listener is
     * set, which works because that listener only reads it when clicked.
     */
    private AutoCompleteTextView queryInput;
    private AdManager adManager;
    private SuggestionAdapter suggestionAdapter;
    /**
     * Opened once in onCreate and used both to store each submitted query and to read the list
     * that feeds the autocomplete adapter.
     */
    private SuggestionDbHelper suggestionStore;
    /**
     * Only assigned while suggestions are enabled in settings. It is refreshed after each stored
     * query and on every resume, and it becomes an empty list when the store read fails.
     */
    private List<String> suggestions;
    private FloatingActionButton fabSearch;
    private ImageView clearButton;

    /**
     * Handle intent after the activity has already been created
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Runs when a search intent reaches an instance that already exists. Android delivers it
        // before onResume, so text set here is in place when onResume refreshes the clear button.
        super.onNewIntent(intent);
        if (intent != null)
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                // The query arrives in the SearchManager.QUERY extra. If it is missing,
                // setText(null) leaves the field empty and validateQuery rejects it.
                String query = intent.getStringExtra(SearchManager.QUERY);
                queryInput.setText(query);
                if (validateQuery()) {
                    performSearch();
                }
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Init app theme colors
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_main);

        // The StartApp SDK is initialised only when PrefStore returns a non-empty key. Any
        // exception, including one from the key lookup itself, is printed and creation continues.
        try {
            if (PrefStore.getAdincubeKey(this).length() > 0) {
                //Init StartApp sdk
                StartAppSDK.init(this, PrefStore.getAdincubeKey(this), true);
                //Disable default splash ad
                StartAppAd.disableSplash();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdManager.setUserConsent(this, 1);

        //init AdManager
        adManager = new AdManager(this);
        //Show banner ads, only for non-pro builds
        if (!"pro".equals("pro")) {
            FrameLayout bannerLayout = (FrameLayout) adManager.activity.findViewById(R.id.banner_layout);
            if (PreferenceManager.getDefaultSharedPreferences(adManager.activity)
                    .getString("pref_ads_mediator_banner", "").equals("adincube")) {
                Banner banner = new Banner(adManager.activity);
                bannerLayout.addView(banner);
                banner.loadAd();
            }
        }
        //Show MREC ads below the search button, only for non-pro builds
        if (!"pro".equals("pro") && PreferenceManager.getDefaultSharedPreferences(adManager.activity)
                .getString("pref_ad_mediator_mrect", "").equals("adincube")) {
            RelativeLayout mainLayout = (RelativeLayout) adManager.activity.findViewById(R.id.mainRR);
            Mrec mrec = new Mrec(adManager.activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.BELOW, adManager.activity.findViewById(R.id.myFAB).getId());
            mainLayout.addView(mrec, params);
            mrec.loadAd();
        }

        clearButton = (ImageView) findViewById(R.id.imvClearText);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored theme number picks the clear icon. Values of 6 and above use the white icon;
        // anything lower, including the default 0, uses the black one.
        int themeNumber = sharedPreferences.getInt("theme_preference2", 0);
        if (themeNumber >= 6) {
            clearButton.setImageResource(R.drawable.ic_clear_white_24dp);
        } else {
            clearButton.setImageResource(R.drawable.ic_clear_black_24dp);
        }

        // Emptying the field fires the text watcher while the screen is resumed, and the watcher
        // hides this button again.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryInput.setText("");
            }
        });
        queryInput = (AutoCompleteTextView) findViewById(R.id.edtInputDomain);
        queryInput.setDropDownAnchor(R.id.mainContentLayout);
        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed. It returns true even when
                // validation fails, so the error stays shown and the default handling does not
                // run. Any other action returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (validateQuery()) {
                        performSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        //Setup FAB on click listener
        fabSearch = (FloatingActionButton) findViewById(R.id.myFAB);
        fabSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateQuery()) {
                    performSearch();
                }
            }
        });

        //open a connection to suggestion data store
        suggestionStore = new SuggestionDbHelper(this);

        // Keep the keyboard visible in portrait orientation
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        /**
         * This is for handling search requests from voice search action
         */
        if (getIntent() != null) {
            // A start through the search action runs the query at once and returns early. Neither
            // the rating flow nor launch counting runs for that start.
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(getIntent().getAction())) {
                String query = getIntent().getStringExtra(SearchManager.QUERY);
                queryInput.setText(query);
                if (validateQuery()) {
                    performSearch();
                }
                return;
            }
        }

        /**
         * This is handling rating the app. If app_rate_enable setting is true, we show the rating dialog to user
         * or if not we record launches of the app (for ads)
         * launches count is used for splash ads
         */
        if (savedInstanceState == null) {
            // savedInstanceState is null only on a fresh creation, not after a configuration
            // change such as rotation. A real start is therefore counted once here.
            boolean ratingOccurred = false;
            //check if it's enabled in settings
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_rate_enable", false)) {
                AppRate.with(this)
                        .setInstallDays(1)
                        .setLaunchTimes(6)
                        .setRemindInterval(3)
                        .setShowLaterButton(true)
                        .setDebug(false)
                        .setCancelable(false)
                        .setOnClickButtonListener(new RateDialogListener(this))
                        .monitor();
                ratingOccurred = AppRate.showRateDialogIfMeetsConditions(this);
            }
            //if rating didn't pop up, record launch of the app
            if (!ratingOccurred) {
                // A start that set ratingOccurred skips this call. Such a start neither advances
                // the splash counter nor can show the splash ad.
                recordLaunch();
            }
        } else {
            //if activity restarted (maybe rotation)
            if (PrefStore.getSplashAdCounter(this) == 1) {
                // After a recreation, a launch is recorded again only when the counter stands at
                // exactly 1. At any other value the restart is not counted.
                recordLaunch();
            }
        }
    }

    /**
     * Do search on history, analytics, ...
     */
    private void performSearch() {
        //store number of search pressed on button in settings
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The count is read and written back in one chain. A missing value counts as 0, so the
        // first search stores 1.
        defaultSharedPreferences.edit().putInt(getString(R.string.pref_key_search_pressed_count),
                defaultSharedPreferences.getInt(getString(R.string.pref_key_search_pressed_count), 0) + 1)
                .apply();
        PrefStore.showStartDialog(this);

        //store search query in suggestions and search history stores
        if (ProviderSelection.isSuggestionsEnabled(getApplicationContext())) {
            //add to suggestions db
            suggestionStore.addSuggestion(queryInput.getText().toString());
            //refresh suggestions to include the query added
            suggestions = loadSuggestions();
        }
        //add to persistent search history unless its disable in settings
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("search_history_enable", true)) {
            //add to db
            HistoryDbHelper helper = new HistoryDbHelper(getApplicationContext());
            // Like the suggestion store above and last_search below, this entry receives the raw
            // field text. Validation only measured the trimmed text, so surrounding spaces are
            // kept. A new helper is created for every search.
            helper.addEntry(queryInput.getText().toString());
        }

        //store last search query in settings
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("last_search", queryInput.getText().toString())
                .apply();

        launchResults();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Suggestions are re-read and a new adapter is built on every resume. Queries stored
        // meanwhile, and a settings change in either direction, take effect when the user returns.
        if (ProviderSelection.isSuggestionsEnabled(this)) {
            suggestions = loadSuggestions();
            //init suggestion adapter
            suggestionAdapter =
                    new SuggestionAdapter(this, android.R.layout.simple_list_item_1, suggestions);
            queryInput.setAdapter(suggestionAdapter);
        } else {
            //suggestion disabled in settings
            queryInput.setAdapter(null);
        }

        PrefStore.getSearchEndpoint(this);
        //fetch remote config asynchronously and update local cached config
        // if last interval (12 hours) has passed
        if (System.currentTimeMillis() - PrefStore.getLastFetchConfigTime(this) > 43200000L) {
            // The fetch starts only when more than 43,200,000 ms have passed since the stored
            // fetch time. A stored time of 0 always passes this test, so a fetch then starts on
            // the first resume.
            ConfigFetcher fetcher = new ConfigFetcher(new ConfigFetcher.ConfigCallback() {
                @Override
                public void onConfigFailed() {
                }

                @Override
                public void onConfigLoaded() {
                }
            });
            fetcher.fetchConfig(this);
        }

        //add textWatcher to Query input
        queryInput.addTextChangedListener(textWatcher);
        //update state of clear query button
        updateClearButton(queryInput.getText());
    }

    @Override
    public void onPause() {
        // The single textWatcher is removed here and added back in onResume, so it is never
        // attached twice. Text set while it is detached, as in onNewIntent, fires no watcher,
        // which is why onResume updates the clear button directly.
        queryInput.removeTextChangedListener(textWatcher);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each Flurry session opened here is closed in onStop, one pair for each time the screen
        // becomes visible.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * launch search results activity
     */
    private void launchResults() {
        //reset provider repository
        ProviderRepository.getInstance(getApplicationContext()).reset();

        //reset per screen settings, like category and sort
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("cat_all").commit();
        // Each removal uses its own editor and commit, which writes synchronously. Both keys are
        // gone before the results screen is started below.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .remove("sort_all").commit();

        Intent intent = new Intent(this, SearchResultsActivity2.class);
        // With concurrent search on, the intent carries the concurrent flag and only the query is
        // logged. Otherwise the log entry also lists the selected provider ids.
        if (ProviderSelection.isConcurrentSearchEnabled(this)) {
            intent.putExtra("concurrent", true);
            AnalyticsLogger.logConcurrentSearch(queryInput.getText().toString());
        } else {
            AnalyticsLogger.logSearch(queryInput.getText().toString(),
                    ProviderSelection.getSelectedProviderIds(this.getApplicationContext()));
        }

        intent.putExtra("q", queryInput.getText().toString());
        queryInput.setError(null); //clear errors
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both items start their screen and then still fall through to the superclass, whose
        // result is returned.
        if (id == R.id.action_rss) {
            Intent intent = new Intent(this, RssMainActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity2.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean validateQuery() {
        // The network is checked first, so without a connection the field shows the no-internet
        // error whatever its length. With a connection the trimmed query needs at least 2
        // characters: " a " trims to "a" and fails, while "ab" passes and hides the keyboard.
        if (HttpUtils.isNetworkAvailable(this)) {
            String query = queryInput.getText().toString().trim();
            if (query.length() > 1) {
                InputUtils.hideKeyboard(this);
                return true;
            } else {
                queryInput.setError(getString(R.string.query_too_short));
                // After a too-short query the keyboard stays open in portrait; only landscape
                // hides it.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    InputUtils.hideKeyboard(this);
                }
                return false;
            }
        } else {
            queryInput.setError(getString(R.string.alert_no_internet));
            return false;
        }
    }

    /**
     * Record one application launch.
     *
     * This is responsible for displaying the splash ad
     */
    private void recordLaunch() {
        // The ad shows when splash ads are enabled and the counter is a positive multiple of
        // getSplashAdEvery. With every = 3, counter values 3, 6 and 9 show it, and a counter of 0
        // never does. The check reads the counter before the increment below.
        if (PrefStore.isSplashAdEnabled(this) && PrefStore.getSplashAdCounter(this) > 0
                && PrefStore.getSplashAdCounter(this) % PrefStore.getSplashAdEvery(this) == 0) {
            adManager.showAd(true);
        }
        // The increment happens whether or not an ad was shown, so the schedule advances on every
        // recorded launch.
        PrefStore.setSplashAdCounter(this, PrefStore.getSplashAdCounter(this) + 1);
    }

    /**
     * load suggestions from local suggestion store
     *
     * @return list of suggested string
     */
    private List<String> loadSuggestions() {
        // A failure reading the store is printed and turns into an empty list instead of
        // propagating to onResume or performSearch.
        try {
            return suggestionStore.getSuggestions();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Kept in a field so onPause removes the exact instance onResume added. Only onTextChanged
     * does any work.
     */
    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //update state of clear query button
            updateClearButton(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private void updateClearButton(CharSequence s) {
        // Null or empty text hides the button with GONE, which also frees its layout space. Any
        // character shows it again.
        if (s != null && s.length()>0)
            clearButton.setVisibility(View.VISIBLE);
        else
            clearButton.setVisibility(View.GONE);
    }
}
