/*
 * Shows an HTML-formatted message that the user must either accept or answer by quitting the app,
 * and reports the choice to the host activity. newInstance makes the dialog non-cancelable and
 * stores the title and message. onCreateDialog renders the message with Html.fromHtml. "Yes"
 * records acceptance in the "blocking_dialog_accepted" preference before calling
 * onQuitConfirmed(true), and "Quit app" calls onQuitConfirmed(false).
 */
package pr.adcda.bilbaora.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

import pr.adcda.bilbaora.config.ThemeHelper;

/**
 * Non-cancelable dialog that the user either accepts or leaves by quitting the app.
 */
public final class QuitDialogFragment extends DialogFragment {

    /**
     * Set only when the attaching activity implements QuitListener; a failed cast is swallowed and
     * the field stays null.
     */
    private QuitListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (QuitListener) activity;
        } catch (ClassCastException ignored) {}
    }

    /**
     * Creates a new instance of this dialog
     */
    public static QuitDialogFragment newInstance(final String title, final String message) {
        QuitDialogFragment quitDialogFragment = new QuitDialogFragment();

        // Back presses and outside touches are ignored, so the two buttons are the only way to
        // close the dialog.
        quitDialogFragment.setCancelable(false);// non cancelable


        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("descr", message);
        quitDialogFragment.setArguments(args);

        return quitDialogFragment;
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        String title = args.getString("title");
        String message = args.getString("descr");
        Spanned spannedBody;
        // From Android N on, fromHtml takes a mode flag; FROM_HTML_MODE_LEGACY gives the same
        // result as the older one-argument call used below N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spannedBody = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        else
            spannedBody = Html.fromHtml(message);

        return new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()))
                .setTitle(title)
                .setMessage(spannedBody)

                .setNegativeButton("Quit app", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onQuitConfirmed(false);
                    }
                })

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the flag is already readable when the listener runs.
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .putBoolean("blocking_dialog_accepted", true)
                                .apply();

                        listener.onQuitConfirmed(true);
                    }
                })

                .create();
    }



    public interface QuitListener {
        void onQuitConfirmed(boolean canQuit);
    }
}
