/*
 * Lists the saved RSS feeds and handles adding, editing and deleting them. loadFeeds rebuilds the
 * in-memory feeds list from the map FeedStore.getFeeds returns, taking keys as URLs and values as
 * titles, and the adapter shows that same list. Adding runs the URL dialog, FetchFeedTask and
 * onFeedsFetched, then FeedPreviewDialogFragment, whose confirmation reaches onFeedConfirmed and
 * writes the URL-to-title pair into the "rss_feeds" preferences. Editing runs the action mode,
 * EditFeedDialogFragment, onFeedEdited and UpdateFeedTask, ending in onFeedUpdated, which swaps
 * the stored entry. Each background fetch is bracketed by the shared progress dialog.
 */
package pr.adcda.bilbaora.rss;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ClipboardUtil;
import pr.adcda.bilbaora.config.HttpUtils;
import pr.adcda.bilbaora.config.ThemeHelper;

/**
 * Implements every callback the dialogs and background tasks expect, so the dialogs' onAttach
 * casts succeed and FeedManager can report back here.
 */
public class RssMainActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemLongClickListener,
        EditFeedDialogFragment.EditFeedListener, FeedPreviewDialogFragment.FeedPreviewListener, FeedManager.FeedCallback {

    private ListView feedList;
    private FloatingActionButton addButton;
    /**
     * Given to the adapter as both its full and its visible list, so loadFeeds' clear and add
     * calls change the rows shown once notifyDataSetChanged runs.
     */
    private ArrayList<FeedItem> feeds;
    private TextView emptyView;
    private RssFeedAdapter feedAdapter;
    private FeedManager feedManager;
    /**
     * Holds the one open progress dialog, or null; showProgressDialog closes any earlier one
     * before opening another.
     */
    private DialogInterface progressDialog;

    /**
     * loadFeeds does not touch the placeholder, so callers that change the list call this
     * afterwards.
     */
    private void updateEmptyView() {
        if (feeds.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_rss_main);
        emptyView = (TextView) findViewById(R.id.tvRssFeedsPlaceholder);
        feedList = (ListView) findViewById(R.id.listViewRssFeeds);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feeds = new ArrayList<FeedItem>();
        feedAdapter = new RssFeedAdapter(this, R.layout.simple_two_items_layout, feeds);
        feedList.setAdapter(feedAdapter);
        feedList.setOnItemLongClickListener(this);
        feedList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                // Without connectivity only a snackbar is shown; otherwise the tapped feed's URL
                // and title go to RssListActivity as extras.
                if (!HttpUtils.isNetworkAvailable(getApplicationContext())) {
                    showNetworkRequiredSnackbar();
                    return;
                } else {
                    Intent intent = new Intent(RssMainActivity.this, RssListActivity.class);
                    intent.putExtra("rssUrl", feeds.get(i).url);
                    intent.putExtra("rssTitle", feeds.get(i).title);
                    startActivity(intent);
                    return;
                }

            }
        });
        // The activity serves as both the task callback and the context.
        feedManager = new FeedManager(this, this);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                if (!HttpUtils.isNetworkAvailable(getApplicationContext())) {
                    showNetworkRequiredSnackbar();
                    return;
                } else {
                    showAddFeedDialog(null);
                    return;
                }
            }
        });
        loadFeeds();
        updateEmptyView();
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog still open from an unfinished fetch before the activity goes
        // away.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void showNetworkRequiredSnackbar() {
        Snackbar.make(addButton, R.string.connection_required, Snackbar.LENGTH_LONG)
                .setAction(R.string.network_settings, new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // The intent starts only when some activity resolves it, which avoids
                        // ActivityNotFoundException on devices without a Wi-Fi settings screen.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }

    /**
     * A non-null feedUrlToShow means a fetch of that URL failed: the dialog reopens with the URL
     * filled in, selected and marked with the invalid-URL error, so it can be retyped.
     */
    private void showAddFeedDialog(final String feedUrlToShow) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int p = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        int pv = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(p, pv, p, pv);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextInputLayout ll = new TextInputLayout(this);
        ll.setLayoutParams(params);
        ll.setHint(getString(R.string.input_rss_feed_url_hint));
        final TextInputEditText urlInput = new TextInputEditText(this);
        urlInput.setLayoutParams(params);
        ll.addView(urlInput);
        if (feedUrlToShow != null) {
            urlInput.setError(getString(R.string.rss_url_not_valid));
            urlInput.setText(feedUrlToShow);
            urlInput.selectAll();
        }

        layout.addView(ll);
        builder.setView(layout);
        // Buttons get null listeners here and real ones after show(), because builder listeners
        // always close the dialog and getButton returns null until the dialog is shown; this keeps
        // the dialog open after a bad URL or a paste.
        builder.setTitle(getString(R.string.input_rss_dialog_title))
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .setNeutralButton(getString(R.string.paste), null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only text matching Patterns.WEB_URL starts a fetch; anything else leaves the
                // dialog open with the error set and the text selected.
                if (Patterns.WEB_URL.matcher(urlInput.getText().toString()).matches()) {
                    showProgressDialog();
                    // The fetch outlives this dialog; its result arrives in onFeedsFetched, which
                    // closes the progress dialog.
                    new FetchFeedTask(feedManager, urlInput.getText().toString()).execute(new Void[0]);
                    dialog.dismiss();
                } else {
                    urlInput.setError(getString(R.string.rss_url_not_valid));
                    urlInput.selectAll();
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null or whitespace-only clipboard text counts as nothing to paste; otherwise the
                // clipboard text is appended after whatever is already typed.
                if (ClipboardUtil.pasteText(RssMainActivity.this) == null || ClipboardUtil.pasteText(RssMainActivity.this).trim().length() == 0) {
                    urlInput.setError(getString(R.string.no_text_to_paste_msg));
                } else {
                    urlInput.append(ClipboardUtil.pasteText(RssMainActivity.this));
                }

            }
        });
    }

    /**
     * The feeds parameter hides the field and holds parsed items from the feed package, not saved
     * entries; it is null when the fetch threw.
     */
    @Override
    public final void onFeedsFetched(ArrayList<pr.adcda.bilbaora.rss.feed.FeedItem> feeds, String url) {
        dismissProgressDialog();
        // A fetch that ends after this screen is gone has no screen to show its dialogs on.
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        // A URL is accepted only when at least one item parsed and the first item carries feed
        // metadata; that feed's link is overwritten with the fetched URL, so the preview shows
        // that exact URL and confirming saves it.
        if (feeds != null && feeds.size() > 0 && feeds.get(0).feed != null) {
            feeds.get(0).feed.link = url;
            FeedPreviewDialogFragment fragment = FeedPreviewDialogFragment.newInstance(feeds.get(0).feed);
            fragment.show(this.getSupportFragmentManager(), "input_rss_dialog");
        } else {
            // Any other result, including null, reopens the add dialog with the URL and an error.
            showAddFeedDialog(url);
        }
    }

    @Override
    public final void onFeedUpdated(ArrayList<pr.adcda.bilbaora.rss.feed.FeedItem> feedItems, String oldUrl, String rssUrl, String rssTitle) {
        dismissProgressDialog();
        // Uses the same acceptance test as onFeedsFetched. Removing before putting matters when
        // only the title changed: with oldUrl equal to rssUrl, the entry is removed and then
        // rewritten with the new title, whereas the reverse order would delete the new entry.
        if (feedItems != null && feedItems.size() > 0 && feedItems.get(0).feed != null) {
            SharedPreferences pf = getApplicationContext().getSharedPreferences("rss_feeds", Context.MODE_PRIVATE);
            pf.edit().remove(oldUrl).commit();
            pf.edit().putString(rssUrl, rssTitle).commit();
        } else {
            Toast.makeText(this, getString(R.string.rss_url_not_valid), Toast.LENGTH_SHORT).show();
        }
        loadFeeds();
    }

    @Override
    public final android.support.v4.content.Loader<ArrayList<pr.adcda.bilbaora.rss.feed.FeedItem>> onCreateLoader(int id, Bundle bundle) {
        return null;
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        // Loaders are not used here; feeds are fetched with background tasks.
    }
    @Override public final void onLoaderReset(android.support.v4.content.Loader loader) { }

    /**
     * If showing fails, the error is printed and the field stays null, because
     * dismissProgressDialog has already cleared it.
     */
    private void showProgressDialog() {
        dismissProgressDialog();
        try {
            // The dialog is indeterminate and not cancelable, so the back key cannot close it;
            // only dismissProgressDialog does.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog is open, so callbacks and onDestroy can call it unconditionally;
     * failures to dismiss are printed, not thrown.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadFeeds() {
        // Each value is cast to String, and the rows follow the map's key iteration order.
        Map<String, ?> loadedFeeds = FeedStore.getFeeds(this);
        feeds.clear();
        for (String key : loadedFeeds.keySet()) {
            FeedItem itemtoAdd = new FeedItem((String) loadedFeeds.get(key), key);
            feeds.add(itemtoAdd);
        }
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuitem) {
        if (menuitem.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public final void onFeedConfirmed(String rssTitle, String rssUrl) {
        SharedPreferences pf = getSharedPreferences("rss_feeds", Context.MODE_PRIVATE);
        boolean added = false;
        // Any stored key that equals the URL ignoring case marks it as already added, so a URL
        // differing from a saved one only in letter case gets the toast and nothing is written.
        Set<String> key = pf.getAll().keySet();
        for (String item : key) {
            if (item.equalsIgnoreCase(rssUrl)) {
                added = true;
            }
        }
        if (added) {
            Toast.makeText(this, R.string.feed_already_added, Toast.LENGTH_SHORT).show();
        }else {
            // The single pair is written through the editor and committed synchronously.
            Map<String, String> saveDataMap = new HashMap<String, String>();
            saveDataMap.put(rssUrl, rssTitle);
            SharedPreferences.Editor editor = pf.edit();
            for (String url : saveDataMap.keySet()) {
                editor.putString(url, saveDataMap.get(url));
            }
            editor.commit();
        }
        // The RSS_ADD event is logged in both branches; any failure from the analytics call is
        // printed and ignored.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("success", "true");
            FlurryAgent.logEvent("RSS_ADD", params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The list is reloaded and the placeholder refreshed so a newly added feed appears.
        loadFeeds();
        updateEmptyView();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A long press switches the list to modal multi-choice and installs the action-mode
        // listener; checking the pressed row then starts the action mode.
        feedList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        feedList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public final void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                // The title shows the list's checked count, for example "2 Selected".
                actionMode.setTitle(feedList.getCheckedItemCount() + " Selected");
                // checkedPositions is toggled regardless of checked: an absent position reads
                // false and is stored as true, and a present one is deleted, so stored values are
                // always true. Checking row 3 stores 3; unchecking it removes 3.
                boolean selected = !feedAdapter.checkedPositions.get(position);
                if (selected) {
                    feedAdapter.checkedPositions.put(position, selected);
                } else {
                    feedAdapter.checkedPositions.delete(position);
                }
                feedAdapter.notifyDataSetChanged();
                // Reruns onPrepareActionMode so the edit item follows the new count.
                actionMode.invalidate();
            }

            @Override
            public final boolean onActionItemClicked(ActionMode actionMode, android.view.MenuItem menuitem) {

                if (menuitem.getItemId() == R.id.action_thrash_action_mode) {
                    int numRemoved = 0;
                    // Keys come back in ascending order, and each removal shifts later rows up by
                    // one, so numRemoved is subtracted. With rows 1 and 3 checked, row 1 is
                    // removed, then index 3 - 1 = 2 finds the former row 3.
                    SparseBooleanArray checkedPositions = feedAdapter.checkedPositions;
                    short size = (short) checkedPositions.size();
                    for (byte j = 0; j < size; j = (byte) (j + 1)) {
                        if (checkedPositions.valueAt(j)) {
                            FeedItem item = feedAdapter.getFeed(checkedPositions.keyAt(j) - numRemoved);
                            feedAdapter.removeFeed(item);
                            numRemoved++;
                            // The preferences entry keyed by the feed's URL is removed too, with
                            // one commit per feed.
                            getApplicationContext().getSharedPreferences("rss_feeds", Context.MODE_PRIVATE).edit().remove(item.url).commit();

                        }
                    }
                    feedAdapter.notifyDataSetChanged();
                    actionMode.finish();
                    updateEmptyView();
                    return true;
                } else if (menuitem.getItemId() == R.id.action_edit_action_mode) {
                    SparseBooleanArray checkedPositions = feedAdapter.checkedPositions;
                    short size = (short) checkedPositions.size();
                    for (byte j = 0; j < size; j = (byte) (j + 1)) {
                        if (checkedPositions.valueAt(j)) {
                            // Nothing is removed in this branch, so the key is used directly as
                            // the row index.
                            FeedItem item = feedAdapter.getFeed(checkedPositions.keyAt(j));
                            // Connectivity is checked for each checked row; without it a snackbar
                            // appears in place of the edit dialog.
                            if (!HttpUtils.isNetworkAvailable(getApplicationContext())) {
                                showNetworkRequiredSnackbar();
                            } else {
                                EditFeedDialogFragment editFeedDialogFragment = EditFeedDialogFragment.newInstance(item);
                                editFeedDialogFragment.show(RssMainActivity.this.getSupportFragmentManager(), "edit_rss_dialog");
                            }
                        }
                    }
                    // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                    actionMode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(R.menu.menu_search_history_action_mode, menu);
                return true;
            }

            @Override
            public final void onDestroyActionMode(ActionMode actionmode) {
                // Empties the selection so the next action mode starts with nothing checked.
                feedAdapter.checkedPositions.clear();

            }

            @Override
            public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                short size = (short) feedAdapter.checkedPositions.size();
                // Edit is offered only while zero or one feed is selected.
                menu.findItem(R.id.action_edit_action_mode).setVisible(size <= 1);
                return true;
            }
        });
        feedList.setItemChecked(i, true);
        return true;
    }

    @Override
    public final void onFeedEdited(FeedItem feedItem, String rssTitle, String rssUrl) {
        // A null feedItem is EditFeedDialogFragment's signal that no network was available.
        if (feedItem == null) {
            showNetworkRequiredSnackbar();
            return;
        }
        showProgressDialog();
        // The result arrives in onFeedUpdated, which dismisses the progress dialog and reloads the
        // list.
        new UpdateFeedTask(feedManager, rssUrl, feedItem.url, rssTitle).execute(new Void[0]);
        // This runs right away, before the task finishes, so the list still shows the old entry
        // until onFeedUpdated reloads it.
        loadFeeds();
    }

    /**
     * A saved feed entry as shown in the list, separate from the parsed FeedItem in the feed
     * package; it is Serializable so EditFeedDialogFragment can carry it in its arguments.
     */
    public static final class FeedItem implements Serializable {

        public String title;
        public String url;

        public FeedItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    /**
     * allFeeds keeps the full list for filtering, and visibleFeeds is what getCount, getView and
     * getFeed read; both start as the activity's feeds list.
     */
    public final class RssFeedAdapter extends ArrayAdapter implements Filterable {

        Context context;
        int layoutResId;
        private ArrayList<FeedItem> allFeeds;
        private ArrayList<FeedItem> visibleFeeds;
        /**
         * Positions of the selected rows; every entry present is true.
         */
        SparseBooleanArray checkedPositions;

        public final FeedItem getFeed(int index) {
            return visibleFeeds.get(index);
        }

        @Override
        public final View getView(int index, View view, ViewGroup viewgroup) {
            View rowView;

            if (view == null) {
                rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);
            } else {
                rowView = view;
            }

            TextView textViewTitle = (TextView) rowView.findViewById(R.id.text1);
            textViewTitle.setText(getFeed(index).title);
            textViewTitle.setMaxLines(2);
            textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
            textViewTitle.setTextAppearance(context, R.style.TextAppearance_AppCompat_Large);
            textViewTitle.setTypeface(null, Typeface.BOLD);

            TextView textViewUrl = (TextView) rowView.findViewById(R.id.text2);
            textViewUrl.setMaxLines(2);
            textViewUrl.setEllipsize(TextUtils.TruncateAt.END);
            textViewUrl.setText(getFeed(index).url);
            textViewUrl.setTextAppearance(context, R.style.TextAppearance_AppCompat_Small);
            return rowView;

        }

        @Override
        public final int getCount() {
            return visibleFeeds.size();
        }

        public final void removeFeed(FeedItem feedItem) {
            // FeedItem does not override equals, so this removes that exact object; while
            // visibleFeeds is the activity's list, the entry also leaves feeds.
            visibleFeeds.remove(feedItem);
            notifyDataSetChanged();
        }

        @Override
        public final Object getItem(int position) {
            return getFeed(position);
        }

        /**
         * Routes ArrayAdapter's remove through removeFeed so it acts on visibleFeeds.
         */
        @Override
        public final void remove(Object object) {
            removeFeed((FeedItem) object);
        }

        public RssFeedAdapter(Context context, int layoutResourceId, ArrayList<FeedItem> data) {
            super(context, R.layout.simple_two_items_layout, data);
            this.context = context;
            allFeeds = data;
            visibleFeeds = data;
            layoutResId = R.layout.simple_two_items_layout;
            checkedPositions = new SparseBooleanArray();
        }

        @Override
        public final Filter getFilter() {
            return new Filter() {

                @Override
                protected final void publishResults(CharSequence charsequence, FilterResults filterresults) {
                    // An empty query publishes allFeeds itself, so the visible list becomes the
                    // full one again.
                    visibleFeeds = (ArrayList<FeedItem>) filterresults.values;
                    notifyDataSetChanged();
                }

                @Override
                protected final FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<FeedItem> filteredResults = new ArrayList<FeedItem>();
                    if (allFeeds == null) {
                        allFeeds = new ArrayList<FeedItem>(visibleFeeds);
                    }
                    if (charSequence == null || charSequence.length() == 0) {
                        filterResults.count = allFeeds.size();
                        filterResults.values = allFeeds;
                    } else {
                        // Matching is a case-insensitive prefix test on the title: "te" keeps
                        // "Tech News" but not "Latest". Matches are copies, so removing them from
                        // the visible list leaves allFeeds untouched.
                        charSequence = charSequence.toString().toLowerCase();
                        for (int i = 0; i < allFeeds.size(); i++) {
                            if (allFeeds.get(i).title.toLowerCase().startsWith(charSequence.toString())) {
                                filteredResults.add(new FeedItem(allFeeds.get(i).title, allFeeds.get(i).url));
                            }
                        }

                        filterResults.count = filteredResults.size();
                        filterResults.values = filteredResults;
                    }
                    return filterResults;
                }
            };
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }
}
