package pr.adcda.bilbaora.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.database.HistoryEntry;

/**
 * Offers two actions for a history entry: search again by its index, or delete it by its query.
 */
public final class SearchItemDialogFragment extends DialogFragment {
    SearchItemListener listener;

    @Override
    public final void a(Activity activity) {
        super.a(activity);

        try {
            // A host without SearchItemListener fails at attach rather than on the first click.
            listener = (SearchItemListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }


    public static SearchItemDialogFragment newInstance(HistoryEntry item) {
        Bundle args = new Bundle();
        args.putSerializable("item", item);

        SearchItemDialogFragment f = new SearchItemDialogFragment();
        f.f(args);

        return f;
    }

	@Override
	public final Dialog d() {
        // Use the Builder class for convenient dialog construction
        final HistoryEntry item = (HistoryEntry)q_2.getSerializable("item");

        AlertDialog.Builder builder = new AlertDialog.Builder(j(), ThemeHelper.getAlertDialogStyle((Context) j()));

        String[] items = { a(R.string.search_again), a(R.string.delete) };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // "which" follows the order of the items array: 0 is search again, 1 is delete.
                switch (which) {
                    case 0: listener.onSearchAgain(item.index); break;
                    case 1: listener.onDelete(item.query); break;
                }
            }
        };

        // list items and their click listener
        builder.a.v = items;
        builder.a.x = clickListener;

	    return builder.a();
    }



    public interface SearchItemListener {
        void onSearchAgain(int index);
        void onDelete(String query);
    }
}
