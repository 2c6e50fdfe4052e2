/*
 * Shows a list of actions for one search result and reports the chosen row. The result travels in
 * the arguments bundle from newInstance() to onCreateDialog(), which picks the choice list and
 * builds an AlertDialog. A tap hands the row index and the item to the target fragment through
 * onActivityResult. If the host activity implements ActionListener, the tap is also logged to
 * analytics.
 */
package pr.adcda.bilbaora.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.analytics.AnalyticsLogger;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.listeners.ActionListener;
import pr.adcda.bilbaora.model.SearchItem;

public final class ActionDialogFragment extends DialogFragment
{
	/**
	 * Stays null when the host activity does not implement ActionListener, and then the click
	 * handler skips analytics logging.
	 */
	private ActionListener listener;
	
	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			// A failed cast is swallowed on purpose, so any activity can host the dialog.
			listener = (ActionListener) activity;
	    } catch (ClassCastException e) { }
	}
	
	public static ActionDialogFragment newInstance(SearchItem item)
	{
		ActionDialogFragment frag = new ActionDialogFragment();
		Bundle args = new Bundle();
		// The same "object" key is read back in onCreateDialog(), so both must change together.
		args.putSerializable("object", item);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Requires creation through newInstance(); without those arguments getArguments() is null
		// and this line throws.
		final SearchItem item = (SearchItem) getArguments().getSerializable("object");
		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));
		b.setTitle(item.title);
		
		int choicesId = R.array.choices;
		
		// A non-empty torrentLink switches to the second array; a null or empty one keeps the
		// default list.
		if( item.torrentLink != null && item.torrentLink.length() > 0 )
			choicesId = R.array.choices_with_torrent_link;
		
		// getView() decorates rows by position, so the row order in each string array decides
		// which icon each row gets.
		b.setAdapter(new ActionAdapter(getActivity(), 0, getResources().getStringArray(choicesId)), new DialogInterface.OnClickListener() {
		    @Override
			public final void onClick(DialogInterface dialog, int which)
		    {
		    	Intent i = new Intent();
		    	// The result intent carries the whole item back, so the receiver does not need its
		    	// own copy.
		    	i.putExtra("object", item);
		    	
		        if( getTargetFragment() != null )
		            getTargetFragment().onActivityResult(7, which, i);
		        
		        if( listener != null )
		        {
		            // The row index is logged as a string, for example "2".
		            AnalyticsLogger.logTorrentAction(""+which);
	
		        	switch(which)
		        	{
		        		case 0:
		            		break;
		            		
		        		case 1:
		            		break;
		            		
		        		case 2:
		        			break;
		        			
		        		case 3:
		        			break;
		        			
		        		case 4:
		        			break;
		        	}
		        }
		    }
		});

		return b.create();
	}
	
	/**
	 * Builds every row from the shared layout and ignores the resource argument, since super is
	 * always passed 0.
	 */
	final class ActionAdapter extends ArrayAdapter<String>
	{
		String[] items;

		public ActionAdapter(Context context, int resource, String[] objects)
		{
			super(context, 0, objects);
			items = objects;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on each call and convertView is not reused.
			View v = vi.inflate(R.layout.choose_action_dialog_cell, null);
			TextView tvAction = (TextView) v.findViewById(R.id.tvChooseDialog);
			tvAction.setText(items[position]);
			
			switch( position )
			{
				case 0: // download link
					// Only row 0 is bold, which marks it as the main action.
					tvAction.setTypeface(null, Typeface.BOLD);
					Drawable d = getResources().getDrawable(R.drawable.ic_action_file_file_download);
					// SRC_ATOP keeps the icon's shape from its alpha and replaces its colour with
					// the theme colour.
					d.setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
					tvAction.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					// The padding value is in pixels.
					tvAction.setCompoundDrawablePadding(6);
					break;
					
				case 1: // share download link
					d = getResources().getDrawable(R.drawable.ic_action_social_share);
					d.setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
					tvAction.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					tvAction.setCompoundDrawablePadding(6);
					break;
					
				case 2: // copy download link
					d = getResources().getDrawable(R.drawable.ic_action_content_content_copy);
					d.setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
					tvAction.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					tvAction.setCompoundDrawablePadding(6);
					break;
					
				case 3: // share torrent link
					d = getResources().getDrawable(R.drawable.ic_action_social_share);
					d.setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
					tvAction.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					tvAction.setCompoundDrawablePadding(6);
					break;
					
				case 4: // copy torrent link
					d = getResources().getDrawable(R.drawable.ic_action_content_content_copy);
					d.setColorFilter(ThemeHelper.getThemeColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
					tvAction.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
					tvAction.setCompoundDrawablePadding(6);
					break;
			}

			return v;
		}
		
		@Override
		public final int getCount() {
			// Count comes from the string array, so the dialog shows exactly as many rows as the
			// chosen resource has entries.
			return items.length;
		}
	}
}
