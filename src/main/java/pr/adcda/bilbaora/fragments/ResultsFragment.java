/*
 * Starts one background search for each provider id when the fragment is created. The query and
 * ids come from the "q" and "s" arguments. Each task builds that provider's search URL and fetches
 * and parses the JSON results. It then resets the provider's stored category and date state, saves
 * the results and reports the provider id to the attached activity. Because the instance is
 * retained and the listener is cleared on detach, tasks outlive a recreated activity, and a result
 * that arrives while detached is dropped.
 */
package pr.adcda.bilbaora.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import pr.adcda.bilbaora.config.HttpUtils;
import pr.adcda.bilbaora.config.SearchResultParser;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.model.ProviderState;
import pr.adcda.bilbaora.model.SearchItem;
import pr.adcda.bilbaora.urls.UrlBuilder;

public final class ResultsFragment extends Fragment {
	
	/**
	 * The host activity must implement ResultListener, or onAttach throws a ClassCastException.
	 */
	private ResultListener listener;
	private PageLoadTask[] tasks;

	
	public static ResultsFragment newInstance(String query, int[] providers)
	{
		ResultsFragment fragment = new ResultsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("q", query);
		bundle.putIntArray("s", providers);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		listener = (ResultListener) activity;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the tasks array and the running tasks across activity
		// recreation, so onCreate does not start the searches again.
		setRetainInstance(true);
		
		String query = getArguments().getString("q");
		int[] providerIds = getArguments().getIntArray("s");
		
		tasks = new PageLoadTask[providerIds.length];
		
		for( int i = 0; i < providerIds.length; i++ ){
			tasks[i] = new PageLoadTask();
			// The thread pool lets all providers load in parallel rather than one after another.
			tasks[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query, providerIds[i]);
		}
	}
	
	@Override
	public final void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	final class PageLoadTask extends AsyncTask<Object, Integer, Integer> {
		@Override
        protected final void onPreExecute()
        {
			if( listener != null ) {
			}
        }
		
		@Override
        protected final Integer doInBackground(Object... params)
		{
			return fetchFirstId(params);
		}
		
		@Override
        public final void onProgressUpdate(Integer... progress)
        {
        	if( listener != null )
			{
			}
        }
		
		@Override
		protected final void onCancelled()
		{
			if( listener != null ) {
			}
		}
		
        @Override
        protected final void onPostExecute(Integer result)
        {
        	if( listener != null )
			{
				// The result may be null, which signals a failed load.
				listener.onResult(result);
			}
        }
		
		private Integer fetchFirstId(Object... params)
		{
			try {
				ProviderRepository pr = ProviderRepository.getInstance(getContext());
				// The parameter order, query String then Integer provider id, must match the
				// executeOnExecutor call in onCreate.
				String query = (String) params[0];
				int providerId = (Integer) params[1];
				
				Log.e("pista", pr.getEngine(providerId).searchUrl);
				
				// The adult_mode preference defaults to false, and the provider id is wrapped in a
				// single-element array.
				URL url = UrlBuilder.build(pr.getEngine(providerId).searchUrl, query, "0", "0", 0, 
						PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("adult_mode", false), new int[] { providerId }, false, getContext());
				
				try {
					ArrayList<SearchItem> results = SearchResultParser.parseResults(new JSONObject(HttpUtils.fetch(url, getContext())), getContext());
					
					// The id comes from the first parsed result rather than the requested id; an
					// empty result list throws here, which is caught and yields null.
					pr.clearRegCat(results.get(0).providerId);
					pr.clearRegDate(results.get(0).providerId);
					
					// The provider's saved category and date selections are reset to index 0 for
					// the new result set.
					ProviderState ps = new ProviderState();
					ps.categoryIndex = 0;
					ps.dateIndex = 0;
					ps.providerId = results.get(0).providerId;
					pr.saveState(ps);
					
					pr.saveResults(results);
					return results.get(0).providerId;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after any exception, so listeners receive null.
			return null;
		}
	}

	public interface ResultListener {
		/** Called when a provider has finished loading.
		 * @param providerId provider id of the first result, or null if loading failed
		 */
		void onResult(Integer providerId);
	}
}
