/*
 * Holds one search provider's configuration. fromJson() reads it from a JSON object, and the join
 * methods turn the supported id arrays into comma-separated text.
 */
package pr.adcda.bilbaora.model;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchEngine {
	public int id;
	public String name;
	public boolean enabled;
	public boolean loadMoreSupported;
	public int[] supportedCategories;
	public int[] supportedSortOrders;
	public String magnetEndpoint;
	public String searchUrl;
	
	public SearchEngine(int id, String name, boolean enabled, boolean loadMore, String magnetEndpoint, int[] supportedCategories, int[] supportedSortOrders, String searchUrl)
	{
		this.id = id;
		this.name = name;
		this.enabled = enabled;
		this.loadMoreSupported = loadMore;
		this.supportedCategories = supportedCategories;
		this.supportedSortOrders = supportedSortOrders;
		this.magnetEndpoint = magnetEndpoint;
		this.searchUrl = searchUrl;
	}
	
	public SearchEngine() { }
	
	public final String joinCategories()
	{
		// Joins the ids with commas and then drops the trailing comma; {1, 5, 9} gives "1,5,9",
		// and an empty array gives "".
		String b = "";
		for( int i = 0; i < supportedCategories.length; i++ )
		{
			b += supportedCategories[i]+",";
		}
		if( b.length() > 0 ) b = b.substring(0, b.length()-1);
		return b;
	}
	
	public final String joinSortOrders()
	{
		// Works like joinCategories(), applied to the sort orders.
		String b = "";
		for( int i = 0; i < supportedSortOrders.length; i++ )
		{
			b += supportedSortOrders[i]+",";
		}
		if( b.length() > 0 ) b = b.substring(0, b.length()-1);
		return b;
	}
	
	public static SearchEngine fromJson(JSONObject object) {
		SearchEngine engine;
		
		try {
			JSONArray supportedCategories = object.getJSONArray("supported_categories");
			int[] scArray = new int[supportedCategories.length()];
			for( int i = 0; i < supportedCategories.length(); i++ )
				scArray[i] = supportedCategories.getInt(i);
			
			JSONArray supportedSortOrders = object.getJSONArray("supported_sort_orders");
			int[] soArray = new int[supportedSortOrders.length()];
			for( int i = 0; i < supportedSortOrders.length(); i++ )
				soArray[i] = supportedSortOrders.getInt(i);
			
			// optString yields "" when the key is absent. Both endpoints are stored Base64-encoded
			// and decoded as UTF-8 text; bad Base64 throws IllegalArgumentException, which the
			// outer catch turns into a null engine.
			String searchEndpointUrl = object.optString("search_url");
			try {
				byte[] data = Base64.decode(searchEndpointUrl, Base64.DEFAULT);
				searchEndpointUrl = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String magnetEndpoint = object.optString("get_magnet_endpoint");
			try {
				byte[] data = Base64.decode(magnetEndpoint, Base64.DEFAULT);
				magnetEndpoint = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The keys id, name, enable and loadmore_supported are required, as are both arrays;
			// any missing key throws JSONException.
			engine = new SearchEngine(object.getInt("id"), object.getString("name"), object.getBoolean("enable"),
										object.getBoolean("loadmore_supported"), magnetEndpoint, scArray, soArray, searchEndpointUrl);
		} catch (Exception e) {
			// Callers must handle null, which is returned for any malformed object.
			engine = null;
			e.printStackTrace();
		}
		
		return engine;
	}
}
