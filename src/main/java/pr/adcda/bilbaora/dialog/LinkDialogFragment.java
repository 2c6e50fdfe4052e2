/*
 * Shows a title and a message and, when OK is pressed, opens the link given to newInstance.
 * onCreateDialog reads the three arguments back and hands the link to TorrentIntents, either as a
 * URL or as a Play Store details target.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.config.TorrentIntents;

/**
 * Simple dialog that shows a title and descr. and opens
 * the given link when OK is pressed.
 */
public final class LinkDialogFragment extends DialogFragment {

    public static LinkDialogFragment newInstance(String title, String message, String link) {
        LinkDialogFragment f = new LinkDialogFragment();


        // These keys must match the ones onCreateDialog reads; note that the message is stored as
        // "descr".
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("descr", message);
        args.putString("link", link);
        f.setArguments(args);

        return f;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        String title = args.getString("title");
        String message = args.getString("descr");
        final String fullLink = args.getString("link");

        return new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()))
                .setTitle(title)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Errors while opening are printed rather than rethrown, so the dialog
                        // still closes normally.
                        try {
                            // A null or empty link makes OK just close the dialog. A link starting
                            // with "http", which also covers "https", opens as a URL; anything
                            // else goes to openPlayStoreDetails.
                            if (fullLink != null && fullLink.length() > 0) {
                                if (fullLink.startsWith("http"))
                                    TorrentIntents.openUrl(fullLink, getActivity());
                                else
                                    TorrentIntents.openPlayStoreDetails(getActivity(), fullLink);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })

                .create();
    }

}
