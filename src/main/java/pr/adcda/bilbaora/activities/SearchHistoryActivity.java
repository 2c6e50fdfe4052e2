/*
 * Shows stored search history with a search box, a dialog for each item and a multi-select action
 * mode. onCreate loads entries from HistoryDbHelper into a list that HistoryAdapter shares, so
 * refilling that list in place and running the filter again with the typed text redraws the
 * screen. The menu's SearchView narrows the adapter through its Filter. Tapping an item opens
 * SearchItemDialogFragment, and this activity implements its listener: onDelete deletes a row
 * by id and reloads, while onSearchAgain sends a query to MainActivity as a search action. A long press
 * turns on multi-choice mode, and the adapter's checkedPositions tracks picks until the mode ends.
 */
package pr.adcda.bilbaora.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.dialog.SearchItemDialogFragment;
import pr.adcda.bilbaora.config.DateFormatter;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.database.HistoryDbHelper;
import pr.adcda.bilbaora.database.HistoryEntry;

public class SearchHistoryActivity extends AppCompatActivity implements SearchItemDialogFragment.SearchItemListener {
    private ListView historyList;
    private HistoryAdapter adapter;
    private HistoryDbHelper historyStore;
    private TextView hintView;
    private SearchView searchView;
    /**
     * This is the same list object the adapter is built on. onDelete and the clear-all
     * handler refill it in place rather than replacing it, so the adapter keeps seeing it.
     */
    private ArrayList<HistoryEntry> entries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Init app theme colors
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_search_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //find list view in layout
        historyList = (ListView) findViewById(R.id.listViewSearchHistory);
        //find text view for showing hint, e.g. 'empty search history'
        hintView = (TextView) findViewById(R.id.tvSearchHistoryHint);

        //open connection to and load search history
        historyStore = new HistoryDbHelper(this);
        entries = historyStore.getEntries();
        // An empty store shows the hint instead. When history is switched off in settings, a note
        // is appended, because MainActivity then stores no new entries.
        if (entries.size() > 0) {
            hintView.setVisibility(View.GONE);
        } else {
            //empty result
            String s = getString(R.string.search_history_empty);
            boolean searchHistoryEnable = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("search_history_enable", true);
            if (!searchHistoryEnable) {
                s += "\n\n" + getString(R.string.search_history_not_enable_msg);
            }
            hintView.setText(s);
            hintView.setVisibility(View.VISIBLE);
        }

        //create custom adapter
        adapter = new HistoryAdapter(this, R.layout.simple_two_items_layout, entries);
        //add adapter to list view
        historyList.setAdapter(adapter);

        //Setup click listener on list items
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The entry is looked up through the adapter, so the position refers to the possibly
            // filtered list that is actually shown.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //show options menu
                SearchItemDialogFragment.newInstance(adapter.getEntry(position))
                        .show(getSupportFragmentManager(), "history_dialog");
            }
        });

        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The first long press switches the list to modal multi-choice. Checking the
                // pressed item then opens the action mode with that item selected, and returning
                // true consumes the press.
                historyList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                historyList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        // update the title in the CAB and toggle the selection of the item
                        mode.setTitle(historyList.getCheckedItemCount()+ " Selected");
                        // The title uses the list's checked count after the change. The toggle
                        // reads the adapter's own record rather than the checked argument: an
                        // absent position reads false and is stored as true, and a present one is
                        // deleted. checkedPositions therefore holds only selected positions.
                        boolean selected = !adapter.checkedPositions.get(position);
                        if (selected)
                            adapter.checkedPositions.put(position, selected);
                        else
                            adapter.checkedPositions.delete(position);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Respond to clicks on the actions in the CAB
                        switch (item.getItemId()) {
                            case R.id.action_thrash_action_mode:
                                SparseBooleanArray checkedItemPositions = adapter.checkedPositions;
                                short len = (short) checkedItemPositions.size();
                                // Keys of a SparseBooleanArray come in ascending order, and each
                                // removal shifts later rows up by one. skip counts the removals
                                // and is subtracted from each key: picks 2 and 5 remove row 2
                                // first, then row 5 - 1 = 4.
                                int skip = 0;
                                for (byte j = 0; j < len; j++) {
                                    if (checkedItemPositions.valueAt(j)) {
                                        HistoryEntry entry = adapter.getEntry(checkedItemPositions.keyAt(j) - skip);
                                        adapter.removeEntry(entry);
                                        onDelete(entry.index);
                                        skip++;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Finishing the mode triggers onDestroyActionMode, which clears
                                // checkedPositions for the next selection.
                                mode.finish(); // Action picked, so close the CAB
                                return true;
                            default:
                                return false;
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate the menu for the CAB
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_search_history_action_mode, menu);
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // the CAB is removed, so forget the selected items
                        adapter.checkedPositions.clear();
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false reports that the action mode menu was not changed.
                        return false;
                    }
                });
                historyList.setItemChecked(position, true);
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search_history, menu);

        // Search item
        final SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView = sv;
        // Both callbacks pass their text straight to the adapter's filter and return true, so the
        // two events are handled alike.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        if (item.getItemId() == R.id.action_delete_all_history) {
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this, ThemeHelper.getAlertDialogStyle(this));
            builder.setTitle(R.string.clear_history);
            builder.setMessage(getString(R.string.are_you_sure_to_delete_search_history));
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //delete all search history
                    HistoryDbHelper helper = historyStore;
                    try {
                        // A null where clause matches every row, so the whole history table is
                        // emptied in one call. A failure is printed and the handler carries on.
                        helper.getWritableDatabase().delete(helper.tableName, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //remove all history from accessible store, and refresh it
                    entries.clear();
                    // The list is rebuilt from the store rather than left empty, so it shows
                    // whatever rows remain if the delete failed.
                    entries.addAll(historyStore.getEntries());
                    adapter.getFilter().filter(searchView.getQuery());

                    Toast.makeText(getApplicationContext(), R.string.search_history_cleared, Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Delete the history record with the given database id
     * and reload the list
     * @param id database id of item
     */
    @Override
    public void onDelete(int id) {
        // The row is removed by database id, then the shared list is refilled in place and the
        // typed filter runs again on it, so the list shows the store's rows under that filter.
        historyStore.deleteEntry(id);
        //remove all history from accessible store, and refresh it
        entries.clear();
        entries.addAll(historyStore.getEntries());
        adapter.getFilter().filter(searchView.getQuery());
    }

    /**
     * Open the main screen and search for the query
     *
     * @param query the search string
     */
    @Override
    public void onSearchAgain(String query) {
        // The action and the "query" extra, which is the value of SearchManager.QUERY, match what
        // MainActivity reads in both onCreate and onNewIntent. FLAG_ACTIVITY_CLEAR_TOP removes
        // screens above an existing MainActivity, so the search runs whether that instance is
        // reused or recreated.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.google.android.gms.actions.SEARCH_ACTION");
        intent.putExtra("query", query);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Keeps two references that both start as the activity's list: visibleEntries is what gets
     * drawn, and allEntries is the filter's source. checkedPositions records the rows picked in
     * the action mode.
     */
    public final class HistoryAdapter extends ArrayAdapter implements Filterable {
        private ArrayList<HistoryEntry> visibleEntries;
        private ArrayList<HistoryEntry> allEntries;
        Context context;
        int layoutRes;
        SparseBooleanArray checkedPositions;

        public HistoryAdapter(Context context, int resource, ArrayList<HistoryEntry> entries) {
            // The resource argument is ignored; the adapter always inflates
            // simple_two_items_layout.
            super(context, R.layout.simple_two_items_layout, entries);
            this.context = context;
            allEntries = entries;
            visibleEntries = entries;
            layoutRes = R.layout.simple_two_items_layout;
            checkedPositions = new SparseBooleanArray();
        }

        public HistoryEntry getEntry(int position) {
            // Positions always index visibleEntries, so they follow the current filter result.
            return visibleEntries.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so they change whenever filtering or a removal shifts rows.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused, and only a missing one is inflated, with no parent. Both
            // text views are rewritten every time, so no old content carries over.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutRes, null);
            }
            // query
            TextView tv1 = (TextView) v.findViewById(R.id.text1);
            tv1.setText(getEntry(position).name);
            tv1.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
            tv1.setTypeface(null, Typeface.BOLD);
            // timestamp
            TextView tv2 = (TextView) v.findViewById(R.id.text2);
            Calendar calendar = Calendar.getInstance();
            // The stored timestamp is treated as milliseconds since the epoch and wrapped in a
            // Calendar for DateFormatter.
            calendar.setTimeInMillis(visibleEntries.get(position).timestamp);
            String time = DateFormatter.format(calendar);
            tv2.setText(time);
            tv2.setTextAppearance(context, R.style.TextAppearance_AppCompat_Small);

            return v;
        }

        @Override
        public final int getCount() {
            return visibleEntries.size();
        }

        @Override
        public final void remove(Object object) {
            removeEntry((HistoryEntry) object);
        }

        public void removeEntry(HistoryEntry entry) {
            // Removes the entry only from the shown list and never touches the database. When a
            // filter has replaced visibleEntries, allEntries still holds the entry, so it can
            // reappear when the filter changes.
            visibleEntries.remove(entry);
            notifyDataSetChanged();
        }

        @Override
        public final Filter getFilter() {
            // A new Filter is built on every call. Filter runs performFiltering on a background
            // thread and publishResults on the UI thread, where visibleEntries is swapped.
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    visibleEntries = (ArrayList<HistoryEntry>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<HistoryEntry> fe = new ArrayList<HistoryEntry>();

                    if (allEntries == null)
                        allEntries = new ArrayList<HistoryEntry>(visibleEntries);

                    // if no search query is provided return all entries
                    if (constraint == null || constraint.length() == 0) {
                        // A null or empty query hands back the allEntries object itself, so
                        // visibleEntries becomes that full list again.
                        results.count = allEntries.size();
                        results.values = allEntries;
                    } else {
                        // Matching is a case-insensitive prefix test on name: "wea" matches
                        // "Weather" but not "The weather". Each match is copied into a new
                        // HistoryEntry built from its row id, timestamp and name.
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < allEntries.size(); i++) {
                            String data = allEntries.get(i).name;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                fe.add(new HistoryEntry(
                                        allEntries.get(i).index,
                                        allEntries.get(i).timestamp,
                                        allEntries.get(i).name
                                ));
                            }
                        }
                        results.count = fe.size();
                        results.values = fe;
                    }
                    return results;
                }
            };
        }
    }

}
