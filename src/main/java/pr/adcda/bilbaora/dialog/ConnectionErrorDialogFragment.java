/*
 * Asks the user to retry or cancel after a connection failure during startup and passes the choice
 * to the hosting activity. onAttach casts the activity to ConnectionErrorListener, and each button
 * calls the matching callback, so the activity decides what retry and cancel actually do.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.ThemeHelper;

/**
 * This dialog is shown when there is a connection problem while initializing the app.
 */
public final class ConnectionErrorDialogFragment extends DialogFragment {

    public ConnectionErrorListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ConnectionErrorListener. If it does not, attaching
        // fails with a ClassCastException whose message names the activity.
        try {
            listener = (ConnectionErrorListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }

    @Override
    public final Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));

        // Each button dismisses the dialog after its callback runs, as AlertDialog buttons do by
        // default.
        builder.setTitle(R.string.connection_problem)
                .setMessage(R.string.connection_problem_initializing_app_be_sure_to_have_connection)
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onRetry();
                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onCancel();
                    }
                });

        return builder.create();
    }


    public interface ConnectionErrorListener {
        public void onRetry();
        public void onCancel();
    }
}
