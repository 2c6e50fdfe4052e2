/*
 * Shows a dialog prefilled with a saved feed's title and URL so the user can change both, and
 * reports the result to the host activity. newInstance stores the feed in the fragment's
 * arguments, and onCreateDialog reads it back to fill the two fields. The host must implement
 * EditFeedListener, which onAttach enforces. The edit button sends the original feed with the
 * edited text, or three nulls when there is no network; cancel only closes the dialog.
 */
package pr.adcda.bilbaora.rss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.HttpUtils;

public final class EditFeedDialogFragment extends android.support.v4.app.DialogFragment {


    /**
     * Set from the host activity in onAttach; the edit button's handler calls it, so the fragment
     * must be attached first.
     */
    private EditFeedListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity lacks EditFeedListener; it is
        // rethrown with the activity's name in the message.
        try {
            listener = (EditFeedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    /**
     * @return a new EditFeedDialogFragment
     */
    public static EditFeedDialogFragment newInstance(RssMainActivity.FeedItem item) {
        EditFeedDialogFragment dialog = new EditFeedDialogFragment();
        Bundle args = new Bundle();
        // The feed is passed as a Serializable argument and read back in onCreateDialog().
        args.putSerializable("feed", item);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final RssMainActivity.FeedItem feed = (RssMainActivity.FeedItem) getArguments().getSerializable("feed");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.input_rss_layout, null);
        final TextInputEditText titleInput = (TextInputEditText) dialogLayout.findViewById(R.id.edtInputRssFeedTitle);
        final TextInputEditText urlInput = (TextInputEditText) dialogLayout.findViewById(R.id.edtInputRssFeedUrl);
        titleInput.setText(feed.title);
        urlInput.setText(feed.url);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setTitle(getString(R.string.input_rss_dialog_title))
                .setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Three nulls signal missing connectivity; RssMainActivity.onFeedEdited
                        // treats a null feed as that case and shows a snackbar.
                        if (!HttpUtils.isNetworkAvailable(getContext())) {
                            listener.onFeedEdited(null, null, null);
                        } else {
                            // The original feed travels with the new text so the receiver still
                            // knows the old URL; both fields are read when the button is pressed.
                            listener.onFeedEdited(feed, titleInput.getText().toString(), urlInput.getText().toString());
                        }
                    }

                })
                .setNeutralButton(getString(R.string.cancel), null);
        return builder.create();
    }

    public interface EditFeedListener {
        public void onFeedEdited(RssMainActivity.FeedItem feedItem, String rssTitle, String rssUrl);
    }
}
