/*
 * Lets the user pick one sort order for a single provider and apply it. newInstance stores the
 * allowed sort ids, the preselected row and the provider id as arguments. onCreateDialog maps each
 * id to a label, shows a single-choice list with a checkbox, and tracks the clicked row in
 * selectedIndex, which survives recreation through onSaveInstanceState and onActivityCreated.
 * Apply logs the chosen id to Flurry, writes it to the "sort_all" preference or clears it, records
 * it for the provider through ProviderRepository, and sends the row index to the target fragment
 * with result code 10.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.data.ProviderRepository;

/**
 * This dialog is shown to select a search sort.
 */
public final class SortDialogFragment extends DialogFragment {
    /**
     * Row position in the list, which indexes the sorts argument array rather than holding a sort
     * id. It is written on build and on each click, and read by Apply.
     */
    int selectedIndex;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved under the key onActivityCreated looks for.
        outState.putInt("sel_index_in_list", selectedIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateDialog, so a saved row replaces the preselected one set while
        // the list was built.
        if (savedInstanceState != null && savedInstanceState.containsKey("sel_index_in_list"))
            selectedIndex = savedInstanceState.getInt("sel_index_in_list");
    }


    public static SortDialogFragment newInstance(int[] sorts, int selectedSortIndex, int providerIdOfFragment) {
        SortDialogFragment f = new SortDialogFragment();

        Bundle args = new Bundle();
        // "sorts" holds ids into the label table in onCreateDialog, while "selectedIndex" is a
        // position within that array.
        args.putIntArray("sorts", sorts);
        args.putInt("selectedIndex", selectedSortIndex);
        args.putInt("providerIdOfFragment", providerIdOfFragment);

        f.setArguments(args);

        return f;
    }



    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Label table indexed by sort id, from 0 for best to 10 for name. Every id in the sorts
        // argument must lie in 0..10, or the lookup below throws ArrayIndexOutOfBoundsException.
        String[] sorts = new String[] {
                getString(R.string.sort_criteria_best),
                getString(R.string.sort_criteria_seeders),
                getString(R.string.sort_criteria_peers),
                getString(R.string.sort_criteria_speed),
                getString(R.string.sort_criteria_latest),
                getString(R.string.sort_criteria_oldest),
                getString(R.string.sort_criteria_sizeA),
                getString(R.string.sort_criteria_sizeD),
                getString(R.string.sort_criteria_rating),
                getString(R.string.leechers),

                getString(R.string.name)
        };

        final int[] sortId = getArguments().getIntArray("sorts");

        // One row per allowed id, keeping argument order, with trailing spaces appended. For
        // example, ids {1, 4} give the seeders and latest labels at rows 0 and 1.
        String[] nameSorts = new String[sortId.length];
        for (int i = 0; i < nameSorts.length; i++) {
            nameSorts[i] = sorts[sortId[i]] + 
                "                                                                                                                                                                                             ";
        }

        // Falls back to row 0 when the argument is missing.
        int sortSelIndex = getArguments().getInt("selectedIndex", 0);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_checkbox, null);

        final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox);

        CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList.valueOf(ThemeHelper.getThemeColor(getActivity())));// tint the checkbox in the theme color

        checkbox.setVisibility(View.VISIBLE);

        // checked when an order is set for all providers
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A value of 0 or more is the sort id saved by an earlier Apply with the box checked; -1
        // means none, so the box starts unchecked.
        int sortAll = prefs.getInt("sort_all", -1);
        if(sortAll>=0)
            checkbox.setChecked(true);
        else
            checkbox.setChecked(false);
        checkbox.setText(R.string.use_selected_order_for_all_if_possible);

        final ListView listView = (ListView) dialogView.findViewById(R.id.list_dialog);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_list_item_single_choice, nameSorts) {

            // Tints the check mark of each row in the theme color, using the tint list API from
            // Lollipop on and a tinted drawable on Jelly Bean up to Lollipop.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                CheckedTextView ctv = (CheckedTextView) view.findViewById(android.R.id.text1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ctv.setCheckMarkTintList(ColorStateList.valueOf(ThemeHelper.getThemeColor(getActivity())));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Drawable checkMark = ctv.getCheckMarkDrawable();

                    DrawableCompat.setTint(checkMark, ThemeHelper.getThemeColor(getActivity()));

                    ctv.setCheckMarkDrawable(checkMark);
                }

                return view;
            }
        };
        listView.setAdapter(arrayAdapter);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Checks the row passed in. If the dialog is recreated, onActivityCreated later overwrites
        // selectedIndex with the row last clicked.
        listView.setItemChecked(sortSelIndex, true);
        selectedIndex = sortSelIndex;// start from the preselected one

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                selectedIndex = position;
            }
        });


        final ProviderRepository providerRepository=ProviderRepository.getInstance(getContext());

        // The title is the provider's name in parentheses followed by the sort-by label; the
        // engine for the stored id is dereferenced for its name.
        builder.setTitle( "(" + providerRepository.getEngine(getArguments().getInt("providerIdOfFragment")).name + ") " +
                getContext().getString(R.string.sort_by));

        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // save
                int selectedSortId = sortId[SortDialogFragment.this.selectedIndex];
                // selectedSortId is the id at the current row: with sorts {1, 4, 10} and row 2 it
                // is 10, logged as "10".
                String strSelectedSortId=selectedSortId+"";
                String concSortOrCat=checkbox.isChecked()+"";
                // Analytics errors are caught and printed, so the preference and provider updates
                // still run.
                try{
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("sort_id",strSelectedSortId);
                    params.put("is_concurrent_sort_or_cat",concSortOrCat);
                    FlurryAgent.logEvent("SORT_CHANGE",params);
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Unchecking stores -1, which clears the shared order and makes the box start
                // unchecked next time.
                if(checkbox.isChecked()){// use this order for all providers
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("sort_all",selectedSortId).commit();
                }else{
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("sort_all",-1).commit();
                }
                // -1 is passed in the second slot, where CategoryDialogFragment passes its
                // category id, together with this provider's id and the chosen sort id.
                providerRepository.updateSelection(getArguments().getInt("providerIdOfFragment"),-1,selectedSortId);


                // The target fragment gets the row index under "sortIdx", not the sort id, with
                // its own request code and result code 10.
                Intent i = new Intent();
                i.putExtra("sortIdx", SortDialogFragment.this.selectedIndex);

                SortDialogFragment.this.getTargetFragment().onActivityResult(getTargetRequestCode(), 10, i);

            }
        });

        // Cancel closes the dialog without writing preferences or the provider selection.
        builder.setNegativeButton(R.string.cancel, null);

        builder.setView(dialogView);


        return builder.create();
    }
}
