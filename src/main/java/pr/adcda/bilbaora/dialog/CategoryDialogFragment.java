/*
 * Lets the user pick one search category for a single provider and apply it. newInstance packs the
 * allowed category ids, the preselected row and the provider id into the arguments. onCreateDialog
 * turns each id into a label, builds a single-choice list with a checkbox, and tracks the clicked
 * row in selectedIndex, which onSaveInstanceState and onActivityCreated carry across recreation.
 * On Apply the chosen id is logged to Flurry, written to the "cat_all" preference or cleared
 * there, and stored for the provider through ProviderRepository. The row index is then sent to the
 * target fragment with result code 10.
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
 * This dialog is shown to select a search category.
 */
public final class CategoryDialogFragment extends DialogFragment {
    /**
     * Row position in the list, not a category id; it indexes the categories argument array. It is
     * set to the preselected row while the dialog is built, updated on each click and read by the
     * Apply handler.
     */
    private int selectedIndex;


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onActivityCreated reads back.
        outState.putInt("sel_index_in_list", selectedIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the row the user picked; the dialog body, built before this, set it to the
        // preselected index.
        if (savedInstanceState != null && savedInstanceState.containsKey("sel_index_in_list"))
            selectedIndex = savedInstanceState.getInt("sel_index_in_list");
    }

    /**
     * Creates a new instance of this dialog fragment
     */
    public static CategoryDialogFragment newInstance(int[] categories, int selectedCategoryIndex, int providerIdOfFragment) {
        CategoryDialogFragment f = new CategoryDialogFragment();

        // The "categories" ids index the label table in onCreateDialog, while "selectedIndex" is a
        // row position within that array, not an id. All three values are read back from the
        // arguments when the dialog is built and again on Apply.
        Bundle args = new Bundle();
        args.putIntArray("categories", categories);
        args.putInt("selectedIndex", selectedCategoryIndex);
        args.putInt("providerIdOfFragment", providerIdOfFragment);

        f.setArguments(args);

        return f;
    }



    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Label table indexed by category id: id 0 is the all-categories label and 7 is
        // applications. Every id in the categories argument must lie in 0..7, or the lookup below
        // throws ArrayIndexOutOfBoundsException.
        String[] categories = new String[] {
                getString(R.string.category_all),
                getString(R.string.category_audio),
                getString(R.string.category_video),

                getString(R.string.category_ebooks),
                getString(R.string.category_images),
                getString(R.string.category_mobile),

                getString(R.string.category_games),
                getString(R.string.category_applications)
        };

        final int[] categoriesId = getArguments().getIntArray("categories");

        // One row per allowed id, in argument order. For example, ids {0, 2} give rows for the all
        // and video labels, so row 1 maps back to id 2. Each label gets a long run of trailing
        // spaces appended.
        String[] nameCategories = new String[categoriesId.length];
        for (int i = 0; i < categoriesId.length; i++) {
            nameCategories[i] = categories[categoriesId[i]] +
                    "                                                                                                                                                                                                 ";
        }

        // The row to check first. It is a position in categoriesId, so it must be below that
        // array's length.
        int catSelIndex = getArguments().getInt("selectedIndex");


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_dialog_with_checkbox, null);

        final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox);

        CompoundButtonCompat.setButtonTintList(checkbox, ColorStateList.valueOf(ThemeHelper.getThemeColor(getActivity())));// tint the checkbox in the theme color

        checkbox.setVisibility(View.VISIBLE);
        // checked when a category is set for all providers
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // -1 means no category is set for all providers. Any value of 0 or above is the id saved
        // by an earlier Apply with the box checked, so the box starts checked.
        int catAll = prefs.getInt("cat_all", -1);
        if(catAll>=0)
            checkbox.setChecked(true);
        else
            checkbox.setChecked(false);
        checkbox.setText(R.string.use_selected_cat_for_all_if_possible);

        final ListView listView = (ListView) dialogView.findViewById(R.id.list_dialog);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, nameCategories) {

            // Tints each row's check mark in the theme color. From Lollipop on this uses the tint
            // list API; on Jelly Bean up to Lollipop it tints the drawable and sets it back. Older
            // versions keep the default color.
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

        // After recreation the list is rebuilt with the preselected row checked, while
        // onActivityCreated, which runs later, restores selectedIndex to the row last clicked.
        listView.setItemChecked(catSelIndex, true);
        selectedIndex = catSelIndex;// start from the preselected one

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                selectedIndex = position;
            }
        });


        final ProviderRepository providerRepository = ProviderRepository.getInstance(getContext());

        // The title is the provider's name in parentheses followed by the categories label. The
        // engine returned for the stored provider id is dereferenced for its name.
        builder.setTitle( "(" + providerRepository.getEngine(getArguments().getInt("providerIdOfFragment")).name + ") " + getContext().getString(R.string.categories));

        builder.setPositiveButton(getContext().getString(R.string.apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Turns the row back into a category id: with ids {0, 2} and row 1,
                // selectedCategoryId is 2.
                int selectedCategoryId = categoriesId[CategoryDialogFragment.this.selectedIndex];
                String cat=selectedCategoryId+"";
                String concSortOrCat=checkbox.isChecked()+"";
                // Analytics errors are caught and printed, so saving the choice still goes ahead.
                try{
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("cat_id",cat);
                    params.put("is_concurrent_sort_or_cat",concSortOrCat);
                    FlurryAgent.logEvent("CATEGORY_CHANGE",params);
                }catch(Exception e){
                    e.printStackTrace();
                }
                // When checked, the chosen id is stored as the category for all providers. When
                // unchecked, -1 is stored, which makes the box start unchecked the next time the
                // dialog opens.
                if(checkbox.isChecked()){
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("cat_all",selectedCategoryId).commit();
                }else{
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("cat_all",-1).commit();
                }
                // Passes -1 as the third argument, the slot in which SortDialogFragment passes its
                // sort id, together with this provider's id and the chosen category id.
                providerRepository.updateSelection(getArguments().getInt("providerIdOfFragment"),selectedCategoryId,-1);

                // The result carries the row index under "catIdx", not the category id. The target
                // fragment gets it with its own request code and result code 10.
                Intent i = new Intent();
                i.putExtra("catIdx", CategoryDialogFragment.this.selectedIndex);

                CategoryDialogFragment.this.getTargetFragment().onActivityResult(getTargetRequestCode(), 10, i);
            }
        });

        // Cancel only dismisses; no preference or provider selection is written.
        builder.setNegativeButton(R.string.cancel, null);

        builder.setView(dialogView);


        return builder.create();
    }
}
