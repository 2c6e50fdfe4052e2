package pr.adcda.bilbaora.rss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.rss.feed.FeedItem;

public final class ItemActionDialog extends android.support.v4.app.DialogFragment {
	private ItemActionListener listener;
	
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verify that the host activity implements the callback interface
		try {
			// The host activity receives every choice, so any activity showing this dialog must
			// implement ItemActionListener or attaching fails here.
			this.listener = (ItemActionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement listener");
		}
	}
	
	/**
	 * The item travels in the arguments bundle under "item" so it is read back in onCreateDialog() after the
	 * fragment is recreated.
	 */
	public static ItemActionDialog newInstance(FeedItem item) {
		ItemActionDialog frag = new ItemActionDialog();
		Bundle args = new Bundle();
		args.putParcelable("item", item);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final FeedItem item = getArguments().getParcelable("item");
		
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle(item.title);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Indices follow the order of R.array.choices_rss; reordering that array changes
				// which callback each row fires, and extra rows do nothing.
				switch(which) {
					case 0 :
						ItemActionDialog.this.listener.onOpen(item);
						break;
					case 1 :
						ItemActionDialog.this.listener.onShare(item);
						break;
					case 2 :
						ItemActionDialog.this.listener.onCopyLink(item);
						break;
				}
			}
		};
		
		// Set the choice list and its click listener directly on the builder's parameters
		builder.setItems(R.array.choices_rss, listener);
		return builder.create();
	}
	
	/**
	 * Callbacks for the three list choices, each given the item whose title heads the dialog.
	 */
	public interface ItemActionListener {
		void onOpen(FeedItem item);
		void onShare(FeedItem item);
		void onCopyLink(FeedItem item);
	}
}
