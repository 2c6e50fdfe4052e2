/*
 * Gives typed access to values held in the default SharedPreferences. These include endpoints and
 * keys stored as Base64 text, ad counters and switches, provider and torrent-client lists stored
 * as JSON arrays, and policy and start-dialog flags. Each getter supplies its own default when a
 * key is absent, and the JSON-backed getters fall back to built-in values when parsing fails.
 * Writers use apply(), so changes are queued to disk asynchronously while later reads in the same
 * process already see them.
 */
package pr.adcda.bilbaora.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import net.ts.search.engine.R;

import org.json.JSONArray;
import org.json.JSONObject;

import pr.adcda.bilbaora.dialog.LinkDialogFragment;

public final class PrefStore {

	/**
	 * The stored value is decoded from Base64 and read as UTF-8; the catch covers only the charset
	 * lookup, which UTF-8 always satisfies on the Java platform.
	 */
	public static String getSearchEndpoint(Context context) {
        try {
            byte[] arr = Base64.decode(PreferenceManager.getDefaultSharedPreferences(context).getString("search_endpoint",
					""), Base64.DEFAULT);
            return new String(arr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

	/**
	 * Decoded the same way as the search endpoint.
	 */
	public static String getApiKey(Context context) {
        try {
            byte[] arr = Base64.decode(PreferenceManager.getDefaultSharedPreferences(context).getString(
					"api_key", ""), Base64.DEFAULT);
            return new String(arr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getSplashAdEvery(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("show_splash_ad_every", 2);
    }

    public static boolean isSplashAdEnabled(Context context) {
        // The key comes from a string resource, so it must match the key used by whatever writes
        // this switch; it defaults to enabled.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_splash_ad_enable), true);
    }

    public static String getAdMediator(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_ad_mediator", "");
    }

    public static int getSearchAdCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_search_ad_counter", 0);
    }

    public static int getRssDetailCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_rss_detail_count", 0);
    }

    /**
     * Reads 0 until setSplashAdCounter has stored a value.
     */
    public static int getSplashAdCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_splash_ad_counter", 0);
    }

    public static void setSplashAdCounter(Context context, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_splash_ad_counter", value).apply();
    }

    /**
     * Parses a JSON array of integers, so [2,5] gives {2,5}. A missing key uses "[0]", and any
     * parse error, including a non-integer element, also yields {0}.
     */
    public static int[] getPreferredProviders(Context context) {
        try {
            JSONArray a = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(
					"preferred_providers", "[0]"));
            final int[] r = new int[a.length()];
            for (int i = 0; i < a.length(); i++) {
                r[i] = a.getInt(i);
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[] { 0 };
        }
    }

    public static boolean isForcePreferredProviders(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_preferred_providers", false);
    }

    /**
     * Reads the allowed client packages from a JSON string array; any parse failure, including a
     * missing key, falls through to the built-in list.
     */
    public static String[] getTorrentClients(Context context) {
        try {
            final JSONArray a = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context).getString(
					"supported_torrent_clients", ""));
            final String[] r = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                r[i] = a.getString(i);
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers receive the shared static array itself, so writing into the result changes the
        // fallback for every later call.
        return TorrentIntents.torrentClientPackages;
    }

    // start_dialog_json keys: id, title, descr, link, enable, display_after_n_searches
    public static boolean showStartDialog(android.support.v7.app.AppCompatActivity activity) {
        // Any exception while reading or parsing the stored object, including a missing or
        // mistyped key, is logged and reported as false.
        try {
            JSONObject o = new JSONObject(PreferenceManager.getDefaultSharedPreferences(activity).getString("start_dialog_json", null));

            // The dialog shows only when it is enabled, when the search count has passed the
            // threshold strictly (a threshold of 3 needs a count of at least 4), and when the
            // preference named by the dialog's id is not yet true.
            if (o.getBoolean("enable") && o.getInt("display_after_n_searches") < PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.pref_key_search_pressed_count), 0) && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(o.getString("id"), false)) {
                LinkDialogFragment dialog = LinkDialogFragment.newInstance(
                        o.getString("title"), o.getString("descr"), o.getString("link")
                );
                dialog.show(activity.getSupportFragmentManager(), "starting_fragment");

                // Storing the id as a true boolean preference lets each dialog id show at most
                // once; a config with a new id shows again.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(o.getString("id"), true).apply();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null, not an empty string, when no key is stored.
     */
    public static String getBlockingDialogKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_blocking_dialog", null);
    }

    /**
     * Reads 0 when no fetch time has been stored.
     */
    public static long getLastFetchConfigTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_fetch_config_time", 0);
    }

    public static String getTorrentClientPackage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_sugg_torrent_client", "");
    }

    public static void setP7Token(Context context, String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("p_7_tkn", token).apply();
    }

    /**
     * Unlike most getters here, this one returns null when the token is absent.
     */
    public static String getP7Token(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("p_7_tkn", null);
    }

    public static String getEndpointP7Token(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("endpoint_p_7_tkn", "");
    }

    /**
     * Reads a string, not a flag, from key_detail_banner_enable, with an empty default.
     */
    public static String getBannerAdNetwork(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_detail_banner_enable", "");
    }

    public static String getSupportEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_email_support", "");
    }

    public static String getWebsite(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_website", "");
    }

    public static boolean shouldShowPoliciesDialog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("c_show_policies_dialog_checkbox", false);
    }

    public static String getPoliciesUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("c_policies_url", "");
    }

    /**
     * Kept under its own key, separate from c_show_policies_dialog_checkbox, which says only
     * whether the dialog should be offered.
     */
    public static boolean isPoliciesDialogAccepted(Context context) {
         return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lc_policies_dialog_accepted", false);
    }

    public static void setPoliciesDialogAccepted(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lc_policies_dialog_accepted", value).apply();
    }

    /**
     * Decoded like the search endpoint and API key.
     */
    public static String getAdincubeKey(Context context) {
        try {
            byte[] arr = Base64.decode(PreferenceManager.getDefaultSharedPreferences(context).getString("adincube_key",
					""), Base64.DEFAULT);
            return new String(arr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
