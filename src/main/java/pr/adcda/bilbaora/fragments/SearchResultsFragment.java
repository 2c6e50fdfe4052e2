/*
 * Shows one search provider's results in a swipe-to-refresh list. The list is first filled from
 * ProviderRepository, and new pages come through a loader keyed by the provider id. loadResults
 * records a load type that onLoadFinished uses to replace, append to or re-filter the shared
 * results list, which is then written back to the repository. A row tap opens a sponsor target,
 * fetches a missing magnet link over Volley, or shows an action dialog. The sort, category and
 * action dialogs report through onActivityResult, and category or sort changes are broadcast
 * locally so every started instance re-applies the stored global filters.
 */
package pr.adcda.bilbaora.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;

import net.ts.search.engine.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.adapters.ResultsAdapter;
import pr.adcda.bilbaora.analytics.AnalyticsLogger;
import pr.adcda.bilbaora.dialog.ActionDialogFragment;
import pr.adcda.bilbaora.dialog.CategoryDialogFragment;
import pr.adcda.bilbaora.dialog.SortDialogFragment;
import pr.adcda.bilbaora.model.ProviderState;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.model.SearchItem;
import pr.adcda.bilbaora.urls.UrlBuilder;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.config.AdManager;
import pr.adcda.bilbaora.config.ClipboardUtil;
import pr.adcda.bilbaora.config.HttpUtils;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.SearchResultParser;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.config.TorrentIntents;

/**
 * Serves as its own loader callbacks, refresh listener and row click listener for the adapter.
 * Request codes 5, 6 and 7 tie the sort, category and action dialogs back to it.
 */
public final class SearchResultsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<SearchItem>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Type of the latest load, copied from the loader's arguments in fetchResults and read in
     * onLoadFinished: 1 is a refresh, 2 is the next page, and 4 is a filter change.
     */
    int loadType;
    /**
     * Created once in onCreate, so the same instance is registered in onStart and unregistered in
     * onStop.
     */
    private ChangeReceiver changeReceiver;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Backing list shared by reference with resultsAdapter, so every change is made in place and
     * followed by an adapter notify call. A null entry at the end marks the load-more row.
     */
    private ArrayList<SearchItem> results;
    private TextView noResultsText;
    private ResultsAdapter resultsAdapter;
    /**
     * Null until the first magnet lookup; dismissProgress tolerates that.
     */
    private ProgressDialog progressDialog;
    /**
     * Also used as the loader id, so each provider has its own loader in the activity's
     * LoaderManager.
     */
    public int providerId;
    private String query;
    private ProviderRepository providerRepository;
    /**
     * categoryIndex and sortIndex are positions in the engine's supportedCategories and
     * supportedSortOrders arrays, not the codes themselves. loadResults resets an out-of-range
     * position to 0.
     */
    private int categoryIndex = 0;
    private int sortIndex = 0;
    /**
     * Page passed to UrlBuilder on the next load. Resets set it to 0 and onLoadFinished advances
     * it, so a refresh asks for page 0 and the first load-more after it asks for page 1.
     */
    private int page = 1;
    private AdManager activityHelper;
    /**
     * Read from the repository at startup. applyStoredFilters and setUserVisibleHint look up the
     * engine through its providerId, so both need it set first.
     */
    private ProviderState providerState;

    public SearchResultsFragment() {
    }

    /**
     * The provider id and query travel in the arguments bundle, which the framework keeps across
     * recreation; onActivityCreated reads them back from there.
     */
    public static SearchResultsFragment newInstance(int providerId, String query) {
        Bundle args = new Bundle();
        args.putInt("providerId", providerId);
        args.putString("query", query);

        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // After recreation, a dialog that is still shown still points at the old fragment
        // instance. Re-targeting it with the request code used when it was shown (6 category, 5
        // sort, 7 action) routes its result to this instance's onActivityResult. Lookup failures
        // are only logged.
        try {
            FragmentManager fm = getFragmentManager();
            CategoryDialogFragment categoryDialog = (CategoryDialogFragment) fm.findFragmentByTag("cat_frag");
            SortDialogFragment sortDialog = (SortDialogFragment) fm.findFragmentByTag("sort_frag");
            ActionDialogFragment actionDialog = (ActionDialogFragment) fm.findFragmentByTag("action_frag");

            if (categoryDialog != null) {
                categoryDialog.setTargetFragment(this, 6);
            }

            if (sortDialog != null) {
                sortDialog.setTargetFragment(this, 5);
            }

            if (actionDialog != null) {
                actionDialog.setTargetFragment(this, 7);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These values are restored in onActivityCreated; the rows themselves come back from the
        // repository instead.
        outState.putSerializable("selectedCatIndex", categoryIndex);
        outState.putSerializable("selectedSortIndex", sortIndex);
        outState.putString("placeholder_text", noResultsText.getText().toString());
        outState.putInt("page", page);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_results_fragment_layout, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The spinner colors cycle through the theme color, the dark theme color chosen in
        // preferences (by default the first entry of theme_colors_dark), and the theme color
        // again.
        refreshLayout.setColorSchemeColors(ThemeHelper.getThemeColor(getActivity()),
                (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("theme_color_dark_preference2", getActivity().getResources().getIntArray(R.array.theme_colors_dark)[0])),
                ThemeHelper.getThemeColor(getActivity()));

        recyclerView = (RecyclerView) rootView.findViewById(R.id.detailRecycleView);
        noResultsText = (TextView) rootView.findViewById(R.id.tvNoResultsForThisCat);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        activityHelper = new AdManager(getActivity());

        providerRepository = ProviderRepository.getInstance(getContext());

        // Saved values override the field defaults; on a fresh start page stays 1 and both
        // positions stay 0.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page");
            categoryIndex = savedInstanceState.getInt("selectedCatIndex");
            sortIndex = savedInstanceState.getInt("selectedSortIndex");
            noResultsText.setText(savedInstanceState.getString("placeholder_text"));
        }

        // providerId and query always come from the arguments set in newInstance, not from saved
        // state.
        providerId = getArguments().getInt("providerId");
        query = getArguments().getString("query");

        refreshLayout.setOnRefreshListener(this);

        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives this same list object, so the fills below show up once the notify
        // call runs.
        results = new ArrayList<>();
        resultsAdapter = new ResultsAdapter(results, getActivity(), getActivity().getSupportFragmentManager(), recyclerView);
        recyclerView.setAdapter(resultsAdapter);

        // The preference chooses between reading stored results on the main thread and reading
        // them in an AsyncTask. Both paths set providerState before applyStoredFilters, which
        // needs it and may start a reload if a stored global filter differs.
        if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("key_use_asynctask_to_load_from_db", false)) {
            results.clear();
            results.addAll(providerRepository.getResults(providerId));
            providerState = providerRepository.getState(providerId);
            refreshLayout.setRefreshing(false);
            applyStoredFilters();
            resultsAdapter.notifyDataSetChanged();
        } else {
            // onPreExecute shows the spinner on the main thread before the repository read starts
            // in the background.
            AsyncTask<Void, Void, ArrayList<SearchItem>> task = new AsyncTask<Void, Void, ArrayList<SearchItem>>() {
                @Override
                protected void onPreExecute() {
                    refreshLayout.setRefreshing(true);
                }

                @Override
                protected ArrayList<SearchItem> doInBackground(Void... params) {
                    // Only the repository is read off the main thread; the adapter's backing
                    // list is filled in onPostExecute.
                    providerState = providerRepository.getState(providerId);
                    return providerRepository.getResults(providerId);
                }

                @Override
                protected void onPostExecute(ArrayList<SearchItem> stored) {
                    // The task can finish after the fragment is detached; in that case the views
                    // and list are left alone.
                    if (isAdded()) {
                        results.clear();
                        results.addAll(stored);
                        refreshLayout.setRefreshing(false);
                        applyStoredFilters();
                        resultsAdapter.notifyDataSetChanged();
                    }
                }
            };

            // The thread pool executor lets this read run alongside other AsyncTasks instead of
            // queuing behind them on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Row taps reach onClick below through the adapter.
        resultsAdapter.clickListener = this;

        resultsAdapter.loadMoreListener = new ResultsAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // For example, a first page of 7 rows stops here, while 8 or more continue. The
                // size checked is the number of rows currently held.
                if ((results.size() < 8)) {
                    return; //No more pages, first API call brought out all available results
                }

                SearchEngine engine = providerRepository.getEngine(providerId);

                if (!engine.loadMoreSupported) {
                    return; //The search engine doesn't support load more feature
                }

                // placeholder row for the loading indicator
                results.add(null);
                // Posting runs the insert notification after the current event finishes, not
                // inside the adapter's own callback.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        resultsAdapter.notifyItemInserted(results.size() - 1);
                    }
                });

                // Type 2 keeps the current rows and the placeholder; onLoadFinished removes the
                // placeholder and appends the new page.
                loadResults(query, 2); // load more
            }
        };
    }


    @Override
    public final void onDestroy() {
        // Closes a magnet lookup dialog that may still be open, so it does not outlive the
        // fragment.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_category: {
                try {
                    ((SearchResultsActivity2) getActivity()).tabLayout.getTabCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog receives the engine's category codes and the current position. Its
                // choice returns as request code 6 with the new position in the catIdx extra.
                CategoryDialogFragment dialog = CategoryDialogFragment.newInstance(providerRepository.getEngine(providerId).supportedCategories, categoryIndex, providerId);
                dialog.setTargetFragment(this, 6);
                dialog.show(getActivity().getSupportFragmentManager(), "cat_frag");

                break;
            }

            case R.id.action_sort: {
                try {
                    ((SearchResultsActivity2) getActivity()).tabLayout.getTabCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The sort choice returns as request code 5 with the new position in the sortIdx
                // extra.
                SortDialogFragment dialog = SortDialogFragment.newInstance(
                        providerRepository.getEngine(providerId).supportedSortOrders,
                        sortIndex,
                        providerId
                );

                dialog.setTargetFragment(this, 5);
                dialog.show(getFragmentManager(), "sort_frag");
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onClick(View v) {
        // The adapter tags each clickable view with its ViewHolder. A position at or past the
        // list's end returns early, and any other failure in this method is caught and logged by
        // the outer catch.
        try {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();
            int pos = holder.getAdapterPosition();

            if (results == null) {
                return;
            }

            if (results.size() <= pos) {
                return;
            }

            //Valid result

            final SearchItem item = results.get(pos);
            // A null row is the load-more placeholder, which has no item to open.
            if (item == null) {
                return;
            }

            // Sponsor rows keep their target in magnet: an http(s) string is opened as a URL,
            // anything else is treated as a store package name. A sponsor row with a target ends
            // here; one without goes on to the checks below.
            if (item.category.equals("my_sponsor")) {

                String data = item.magnet;
                if (data != null) {
                    if (data.length() > 0) {
                        if (data.startsWith("http") || data.startsWith("https")) {
                            TorrentIntents.openUrl(data, getActivity());
                        } else {
                            TorrentIntents.openPlayStoreDetails(getActivity(), data);
                        }
                        return;
                    }
                }
            }

            // An empty magnet means the magnet link is fetched lazily. On success it is written
            // into the item, so a second tap on the same row opens the dialog without a request.
            if (item.magnet == null || item.magnet.length() == 0) {// no link yet, ask the provider's endpoint for the magnet
                String param = item.magnetPageParam;
                try {
                    // If encoding fails the raw magnetPageParam is sent unencoded.
                    param = java.net.URLEncoder.encode(item.magnetPageParam, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The URL is the magnetEndpoint of the item's own provider with the encoded
                // parameter appended; for example, a param of "a b" is sent as ?param=a+b.
                JsonObjectRequest request = new JsonObjectRequest(//
                        providerRepository.getEngine(item.providerId).magnetEndpoint + "?param=" + param,//
                        null,//
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                dismissProgress();

                                try {
                                    // The response must carry a boolean found. If found is false,
                                    // or either key is missing or has the wrong type, the user
                                    // sees the unavailable toast.
                                    boolean found = response.getBoolean("found");

                                    if (!found) {
                                        showUnavailableToast();
                                        return;
                                    }

                                    String magnet = response.getString("magnet");
                                    item.magnet = magnet;

                                    openResult(item);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        showUnavailableToast();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return;
                                }
                            }
                        },//
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                error.printStackTrace();

                                //Dismiss progress
                                try {
                                    dismissProgress();
                                } catch (Exception ex) {
                                }
                                try {
                                    showUnavailableToast();
                                } catch (Exception ex) {
                                }
                            }
                        });
                // Any dialog left from an earlier tap is closed before the field is replaced, so
                // only one is shown.
                dismissProgress();

                try {
                    // The dialog is indeterminate and cancelable. Cancelling only hides it; the
                    // request still completes and may then show the action dialog or a toast.
                    progressDialog = ProgressDialog.show(//
                            getActivity(),//
                            null,//
                            getString(R.string.loading),//
                            true, //
                            true);

                    // Tints the spinner with the theme color; if the progress view is missing,
                    // only the tint is lost because the failure is caught.
                    ProgressBar progBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
                    progBar.getIndeterminateDrawable().setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_IN);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The request normally goes on the application's shared queue. If the cast or
                    // the queue call throws, a new queue is created for this one request.
                    App application = (App) (getActivity().getApplication());
                    application.getRequestQueue().add(request);
                } catch (Exception e) {
                    //in case of Application failure
                    e.printStackTrace();
                    Volley.newRequestQueue(getContext(), null).add(request);
                }
            } else {
                // A row that already has a magnet goes straight to the action dialog.
                openResult(item);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows ActionDialogFragment for the item with request code 7 and tag action_frag, the tag
     * onAttach uses to re-target it. The chosen action returns to onActivityResult with the item
     * in the object extra.
     */
    private void openResult(SearchItem item) {
        //show action dialog
        ActionDialogFragment dialog = ActionDialogFragment.newInstance(item);
        dialog.setTargetFragment(this, 7);
        dialog.show(getFragmentManager(), "action_frag");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7) {
            // Result codes from the action dialog: 0 open, 1 share link, 2 copy link, 3 share
            // torrent link, 4 copy torrent link.
            AnalyticsLogger.logTorrentAction(resultCode + "");

            switch (resultCode) {
                case 0: {//open

                    SearchItem item = (SearchItem) data.getSerializableExtra("object");

                    // A magnet stored as the text "null", in any letter case, counts as missing
                    // just like a null field.
                    if (item.magnet == null || item.magnet.equalsIgnoreCase("null")) {
                        //display error
                        showUnavailableToast();
                        AnalyticsLogger.logProviderResult(item);
                    } else {
                        //Try to open with the torrent app selected by the user
                        boolean appAvailable = TorrentIntents.isPackageInstalled(ProviderSelection.getDefaultTorrentClient(getContext()), getActivity().getPackageManager());
                        if (appAvailable) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse(item.magnet));
                            intent.setPackage(ProviderSelection.getDefaultTorrentClient(getContext()));

                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                openWithExternalApp(item);
                            }
                        } else {
                            //just launch any torrent client
                            openWithExternalApp(item);
                        }
                    }
                    break;
                }

                case 1: {// share URL
                    SearchItem item = (SearchItem) data.getSerializableExtra("object");

                    if (item.magnet == null || item.magnet.equalsIgnoreCase("null")) {
                        //display error
                        showUnavailableToast();
                        AnalyticsLogger.logProviderResult(item);
                    } else {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, item.magnet);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                    }
                    break;
                }

                case 2: {//copy link
                    SearchItem item = (SearchItem) data.getSerializableExtra("object");

                    if (item.magnet == null || item.magnet.equalsIgnoreCase("null")) {
                        //display error
                        showUnavailableToast();
                        AnalyticsLogger.logProviderResult(item);
                    } else {
                        // The confirmation toast appears only when copyText reports success.
                        if (ClipboardUtil.copyText(item.magnet, getContext())) {
                            showToast(getString(R.string.link_copied_to_clipboard));
                        }
                    }
                    break;
                }

                // Torrent link actions have no null check on item.torrentLink.
                case 3: { // share torrent link
                    SearchItem item = (SearchItem) data.getSerializableExtra("object");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, item.torrentLink);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

                    break;
                }

                case 4: { //copy torrent link
                    SearchItem item = (SearchItem) data.getSerializableExtra("object");

                    if (ClipboardUtil.copyText(item.torrentLink, getContext())) {
                        showToast(getString(R.string.link_copied_to_clipboard));
                    }

                    break;
                }
            }
        } else if (requestCode == 6) {// cat dialog

            // A new category starts again from page 0. Type 4 clears the current rows and the
            // repository copy before the load.
            page = 0;
            categoryIndex = data.getIntExtra("catIdx", 0);

            loadResults(query, 4);

            // The local broadcast reaches every started results fragment, this one included, and
            // each one's ChangeReceiver runs applyStoredFilters.
            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        } else if (requestCode == 5) {// sort dialog
            // Same flow as the category branch, applied to the sort position.
            page = 0;
            sortIndex = data.getIntExtra("sortIdx", 0);

            loadResults(query, 4);

            Intent intent = new Intent("apbsttela.tom.change.cat.sort.broadcast.action");
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * Builds the search URL from the engine, query, current sort and category codes and page, then
     * hands it to the provider's loader. loadType travels in the loader's arguments so
     * onLoadFinished knows how to merge the rows.
     */
    private void loadResults(String query, int loadType) {
        // Without a network, the spinner is stopped and nothing is cleared or requested.
        if (!HttpUtils.isNetworkAvailable(getContext())) {
            showToast(getString(R.string.alert_no_internet));
            refreshLayout.setRefreshing(false);
            return;
        }

        // Every type except 2 starts from an empty list: the repository copy and the visible rows
        // are cleared first, so a load that returns null leaves the list empty.
        if (loadType != 2) {
            refreshLayout.setRefreshing(true);
            providerRepository.clearResults(providerId);
            results.clear();
            resultsAdapter.notifyDataSetChanged();
        }

        SearchEngine engine = providerRepository.getEngine(providerId);
        // Clearing the placeholder text here means only a new empty result can show it again.
        noResultsText.setText("");

        int sort;
        // A saved position can be out of range for this engine; the caught exception falls back to
        // the first entry. For example, sortIndex 3 with supportedSortOrders {0, 4} resets
        // sortIndex to 0 and uses code 0.
        try {
            sort = engine.supportedSortOrders[sortIndex];
        } catch (Exception e) {
            sortIndex = 0;
            sort = engine.supportedSortOrders[sortIndex];
        }

        int cat;
        try {
            cat = engine.supportedCategories[categoryIndex];
        } catch (Exception e) {
            categoryIndex = 0;
            cat = engine.supportedCategories[categoryIndex];
        }

        // The codes are passed as strings, together with the adult_mode preference and a
        // one-element provider array holding only this provider.
        URL url = UrlBuilder.build(engine.searchUrl, query, sort + "", cat + "", page, PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("adult_mode", false), new int[]{providerId}, false, getActivity());

        Bundle b = new Bundle();
        b.putInt("load_type", loadType);
        b.putString("q", url.toString());
        b.putInt("p_id", providerId);

        // An existing loader for this id must be restarted so the new arguments take effect;
        // initLoader would reuse the existing loader and its data.
        LoaderManager loaderManager = LoaderManager.getInstance(getActivity());
        android.support.v4.content.Loader loader = (android.support.v4.content.Loader) loaderManager.getLoader(providerId);

        if (loader == null) {
            loaderManager.initLoader(providerId, b, this);
        } else {
            loaderManager.restartLoader(providerId, b, this);
        }
    }

    @Override
    public final android.support.v4.content.Loader<ArrayList<SearchItem>> onCreateLoader(int id, final Bundle args) {
        return new android.support.v4.content.AsyncTaskLoader(getActivity()) {
            private boolean started;

            @Override
            public final Object loadInBackground() {
                return fetchResults();
            }

            @Override
            public final void onStartLoading() {
                // A loader created without arguments never starts loading, and one that already
                // fetched its page does not fetch it again when the activity starts again.
                if (args == null || started) {
                    return;
                }

                started = true;
                forceLoad();
            }

            // Copies the load type into the fragment field for onLoadFinished. Any failure, from
            // an empty URL to a network or JSON error, yields null, which onLoadFinished treats as
            // no rows.
            private ArrayList<SearchItem> fetchResults() {
                String query = args.getString("q");
                loadType = args.getInt("load_type");

                if ((query == null) || (TextUtils.isEmpty(query))) {
                    return null;
                }

                try {
                    URL endpoint = new URL(query);

                    JSONObject jsonObject = new JSONObject(HttpUtils.fetch(endpoint, getContext()));

                    ArrayList<SearchItem> results = SearchResultParser.parseResults(jsonObject, getContext());

                    return results;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
    }

    /**
     * Merges the loaded page according to loadType, then replaces the repository copy with the
     * visible list, so a recreated fragment restores what was shown.
     */
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<ArrayList<SearchItem>> loader, ArrayList<SearchItem> data) {
        // A result that arrives after the fragment is detached is dropped without touching the
        // views or the repository.
        if (!isAdded()) {
            return;
        }

        refreshLayout.setRefreshing(false);

        // On a load-more, page advances only when the page brought rows. The last entry is the
        // null placeholder from onLoadMore: with 20 rows plus the placeholder, the list drops to
        // 20 and the removal is reported at position 20.
        if (loadType == 2) {
            if (data != null && data.size() > 0) {
                page++;
            }
            if (results.size() > 0) {
                results.remove(results.size() - 1);
            }

            resultsAdapter.notifyItemRangeRemoved(results.size(), 1);

            // New rows are appended one at a time, each with its own insert notification.
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    results.add(data.get(i));
                    resultsAdapter.notifyItemInserted(results.size() - 1);
                }
            }

            resultsAdapter.loading = false;

        } else if (loadType == 1) {
            // On a refresh, page advances even when the load returned null, and a null result
            // leaves the list empty.
            page++;
            results.clear();

            if (data != null) {
                results.addAll(data);
            }
            resultsAdapter.notifyDataSetChanged();
        } else {
            // For a filter change, an empty or failed result shows a message naming the current
            // category. The engine's category code indexes the eight names below, so
            // supportedCategories {0, 2} with categoryIndex 1 gives code 2, the video name.
            if (data == null || data.size() == 0) {
                String[] categories = new String[]{
                        getString(R.string.category_all),
                        getString(R.string.category_audio),
                        getString(R.string.category_video),
                        getString(R.string.category_ebooks),
                        getString(R.string.category_images),
                        getString(R.string.category_mobile),
                        getString(R.string.category_games),
                        getString(R.string.category_applications),
                };
                int catToDisplay = providerRepository.getEngine(providerId).supportedCategories[categoryIndex];
                noResultsText.setText(getString(R.string.no_results_for_category) + " " + categories[catToDisplay]);
            }

            results.clear();
            if (data != null) {
                // Here the page advances for any non-null result, even an empty one.
                page++;
                results.addAll(data);
            }
            resultsAdapter.notifyDataSetChanged();
        }

        // Clearing first makes the save replace this provider's stored rows rather than add to
        // them.
        providerRepository.clearResults(providerId);
        providerRepository.saveResults(results);
        // Lets the adapter ask for the next page again.
        resultsAdapter.loading = false;
    }
    @Override public final void onLoaderReset(android.support.v4.content.Loader<ArrayList<SearchItem>> loader) { }

    /**
     * Swipe refresh restarts from page 0 with type 1, and the list is emptied at once so old rows
     * disappear before the request finishes.
     */
    @Override
    public final void onRefresh() {
        results.clear();
        page = 0;
        resultsAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(true);
        loadResults(query, 1);
    }

    /**
     * progressDialog is null until the first magnet lookup; the catch also absorbs that case, so
     * onDestroy and the request callbacks can call this unconditionally.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUnavailableToast() {
        Toast.makeText(getContext(), getString(R.string.link_unavailable), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the magnet through a chooser of apps that handle it. A null magnet or a failed launch
     * shows the unavailable toast, and a null chooser shows showNoClientDialog.
     */
    private void openWithExternalApp(SearchItem item) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (item.magnet != null) {
                intent.setData(Uri.parse(item.magnet));
                Intent chooser = TorrentIntents.createTorrentChooser(getActivity(), intent);
                if (chooser == null) { //No torrent client available
                    showNoClientDialog();
                } else {
                    try {
                        startActivity(chooser);
                    } catch (Exception e) {
                        showUnavailableToast();
                    }
                }
            } else {
                showUnavailableToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The positive button opens a store search when no client package is stored, and otherwise the
     * store page of the stored package; cancel only closes the dialog.
     */
    private void showNoClientDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.alert_no_torrent_client));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.download_from_store), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (PrefStore.getTorrentClientPackage(getContext()).length() == 0) {
                    TorrentIntents.openPlayStoreSearch("torrent client", getActivity());
                } else {
                    TorrentIntents.openPlayStoreDetails(getActivity(), PrefStore.getTorrentClientPackage(getContext()));
                }
            }
        });
        builder.show();
    }

    /**
     * When this tab becomes visible, checks the global sort_all and cat_all preferences, where -1
     * means no choice, against this provider. A supported value moves the position but starts no
     * reload here; an unsupported one builds a message instead. Any exception, such as the
     * repository or providerState not yet being set, ends the method silently.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                SearchEngine engine = providerRepository.getEngine(providerState.providerId);

                int pendingSort = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sort_all", -1);
                int pendingCat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all", -1);

                int[] sortOrders = engine.supportedSortOrders;
                int[] categories = engine.supportedCategories;

                if (pendingSort >= 0 || pendingCat >= 0) {
                    boolean sortSupported = true;
                    boolean sortRequested = false;
                    boolean catSupported = true;
                    boolean catRequested = false;

                    if (pendingSort >= 0) {
                        sortRequested = true;
                        // Only a value that differs from the current code is searched for. For
                        // example, sort_all 1 with supportedSortOrders {0, 4} finds no match,
                        // which leaves sortSupported false and sortIndex unchanged.
                        if (pendingSort != sortOrders[sortIndex]) {
                            sortSupported = false;
                            for (int i = 0; i < sortOrders.length; i++) {
                                if (sortOrders[i] == pendingSort) {
                                    sortIndex = i;
                                    sortSupported = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (pendingCat >= 0) {
                        catRequested = true;
                        if (pendingCat != categories[categoryIndex]) {
                            catSupported = false;
                            for (int i = 0; i < categories.length; i++) {
                                if (categories[i] == pendingCat) {
                                    categoryIndex = i;
                                    catSupported = true;
                                    break;
                                }
                            }
                        }
                    }

                    String msg = "";

                    if (sortRequested && !sortSupported) {
                        // The sort code indexes these eleven names directly, so code 1 picks the
                        // seeders name.
                        String[] sortCriteria = new String[]{getString(R.string.sort_criteria_best),
                                getString(R.string.sort_criteria_seeders),
                                getString(R.string.sort_criteria_peers),
                                getString(R.string.sort_criteria_speed),
                                getString(R.string.sort_criteria_latest),
                                getString(R.string.sort_criteria_oldest),
                                getString(R.string.sort_criteria_sizeA),
                                getString(R.string.sort_criteria_sizeD),
                                getString(R.string.sort_criteria_rating),
                                getString(R.string.leechers),
                                getString(R.string.name),};
                        String sortOrderName = sortCriteria[pendingSort];

                        msg = getString(R.string.sort_x_not_available_for_this_provider, sortOrderName) + "";
                    }

                    // Category codes index these eight names. The category message goes after a
                    // blank line, and trim removes that leading break when there is no sort
                    // message.
                    if (catRequested && !catSupported) {
                        String[] categorylist = new String[]{getString(R.string.category_all),
                                getString(R.string.category_audio),
                                getString(R.string.category_video),
                                getString(R.string.category_ebooks),
                                getString(R.string.category_images),
                                getString(R.string.category_mobile),
                                getString(R.string.category_games),
                                getString(R.string.category_applications),};
                        String categoryName = categorylist[pendingCat];
                        msg += "\n\n" + getString(R.string.category_x_not_available_for_this_provider, categoryName);
                    }

                    if (msg.length() > 0) {
                        // The toast is stored on the activity as pendingToast and then shown; if
                        // the cast to SearchResultsActivity2 fails, the exception is logged and no
                        // toast appears.
                        try {
                            ((SearchResultsActivity2) getActivity()).pendingToast = Toast.makeText(
                                    getContext(),
                                    msg.trim(),
                                    Toast.LENGTH_LONG);

                            ((SearchResultsActivity2) getActivity()).pendingToast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeReceiver = new ChangeReceiver();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means only started fragments react to
        // category or sort broadcasts.
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(changeReceiver, new IntentFilter("apbsttela.tom.change.cat.sort.broadcast.action"));
    }

    @Override
    public final void onStop() {
        // unregisters changeReceiver from the local broadcast manager
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
        super.onStop();
    }

    /**
     * Applies the global sort/category choice and reloads from the first page only if an
     * index actually changed; a matching or unsupported value causes no network call.
     */
    private void applyStoredFilters() {
        try {
            // Reads the engine through providerState, so this must run after the state is loaded;
            // otherwise the exception is logged and nothing reloads.
            SearchEngine engine = providerRepository.getEngine(providerState.providerId);

            int pendingSort = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("sort_all", -1);
            int pendingCat = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cat_all", -1);

            int[] sortOrders = engine.supportedSortOrders;
            int[] categories = engine.supportedCategories;

            // For example, sort_all 4 with supportedSortOrders {0, 4, 5} and sortIndex 0 sets
            // sortIndex to 1 and reloads, while sort_all 7, which is absent from the array,
            // changes nothing.
            if (pendingSort >= 0 || pendingCat >= 0) { //User made a choice
                boolean sortApplied = false;
                boolean catApplied = false;

                if (pendingSort >= 0 && pendingSort != sortOrders[sortIndex]) {
                    for (int i = 0; i < sortOrders.length; i++) {
                        if (sortOrders[i] == pendingSort) {
                            sortIndex = i;
                            sortApplied = true;
                            break;
                        }
                    }
                }
                if (pendingCat >= 0 && pendingCat != categories[categoryIndex]) {
                    for (int i = 0; i < categories.length; i++) {
                        if (categories[i] == pendingCat) {
                            categoryIndex = i;
                            catApplied = true;
                            break;
                        }
                    }
                }
                // The page is reset to 0, and type 4 clears the list before fetching with the new
                // codes.
                if (catApplied || sortApplied) { //A stored filter was applied to this provider
                    page = 0;
                    loadResults(query, 4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On each local category or sort broadcast received while the fragment is started, re-runs
     * applyStoredFilters; a null intent is ignored.
     */
    public final class ChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                applyStoredFilters();
            }
        }
    }
}
