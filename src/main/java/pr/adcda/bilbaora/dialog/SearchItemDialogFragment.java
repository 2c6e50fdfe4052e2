/*
 * Shows a two-item list for one history entry and forwards the tapped action to the host activity.
 * newInstance stores the HistoryEntry as a Serializable argument. onCreateDialog reads it back and
 * maps item 0 to onSearchAgain with the entry's query and item 1 to onDelete with its index.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.database.HistoryEntry;

/**
 * Offers two actions for a history entry: search again by its query, or delete it by its index.
 */
public final class SearchItemDialogFragment extends DialogFragment {
    SearchItemListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that does not implement SearchItemListener fails with a
        // ClassCastException naming the activity.
        try {
            listener = (SearchItemListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }


    public static SearchItemDialogFragment newInstance(HistoryEntry item) {
        Bundle args = new Bundle();
        args.putSerializable("item", item);

        SearchItemDialogFragment f = new SearchItemDialogFragment();
        f.setArguments(args);

        return f;
    }

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final HistoryEntry item = (HistoryEntry)getArguments().getSerializable("item");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));

        String[] items = { getString(R.string.search_again), getString(R.string.delete) };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the position in items, so the array order fixes the mapping. Tapping
                // either item also dismisses the dialog.
                switch (which) {
                    case 0: listener.onSearchAgain(item.query); break;
                    case 1: listener.onDelete(item.index); break;
                }
            }
        };

        // list items and their click listener
        builder.setItems(items, clickListener);

	    return builder.create();
    }



    public interface SearchItemListener {
        void onSearchAgain(String query);
        void onDelete(int index);
    }
}
