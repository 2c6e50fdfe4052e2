/*
 * Shows a freshly parsed feed's title and URL so the user can confirm it before it is saved. The
 * feed is handed over as a Parcelable in the fragment's arguments and read back in onCreateDialog.
 * The title can be edited, while the URL is shown read-only. OK passes both strings to the host's
 * FeedPreviewListener, which onAttach requires the activity to implement.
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

import pr.adcda.bilbaora.rss.feed.Feed;

public final class FeedPreviewDialogFragment extends android.support.v4.app.DialogFragment {


    /**
     * Set from the host activity in onAttach and called by the OK button.
     */
    private FeedPreviewListener listener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity lacks FeedPreviewListener; it is
        // rethrown naming the activity.
        try {
            listener = (FeedPreviewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    /**
     * @return a new FeedPreviewDialogFragment
     */
    public static FeedPreviewDialogFragment newInstance(Feed feed) {
        FeedPreviewDialogFragment dialog = new FeedPreviewDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("feed", feed);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Feed feed = (Feed) getArguments().getParcelable("feed");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.input_rss_layout, null);
        final TextInputEditText titleInput = (TextInputEditText) dialogLayout.findViewById(R.id.edtInputRssFeedTitle);
        final TextInputEditText urlInput = (TextInputEditText) dialogLayout.findViewById(R.id.edtInputRssFeedUrl);
        // The URL field is made non-clickable and non-focusable, and the focus listener drops any
        // focus it still gets, so the URL can be read but not changed.
        urlInput.setClickable(false);
        urlInput.setFocusable(false);
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.clearFocus();
                }
            }
        });
        titleInput.setText(feed.title);
        // feed.link holds the URL that was actually fetched, because onFeedsFetched overwrites it
        // before creating this dialog.
        urlInput.setText(feed.link);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setTitle(getString(R.string.input_rss_dialog_title))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Text is read when the button is pressed, so an edited title is passed
                        // on; the URL is the one shown.
                        listener.onFeedConfirmed(titleInput.getText().toString(), urlInput.getText().toString());
                    }

                })
                .setNeutralButton(getString(R.string.cancel), null);
        return builder.create();
    }

    public interface FeedPreviewListener {
        public void onFeedConfirmed(String rssTitle, String rssUrl);
    }
}
