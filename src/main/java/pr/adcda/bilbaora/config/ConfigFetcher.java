package pr.adcda.bilbaora.config;

import android.app.Activity;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import pr.adcda.bilbaora.App;

public final class ConfigFetcher {

    ConfigCallback listener;

    public interface ConfigCallback {

        void onConfigLoaded();

        void onConfigFailed();
    }

    /**
     *
     * @param l to get notified when config is loaded or failed
     */
    public ConfigFetcher(ConfigCallback l) {
        this.listener = l;
    }

    /**
     *
     * @param a activity used for the network check, the request queue and storing the config
     *
     * This method fetches a json config from web containing a number of settings.
     */
    public final void fetchConfig(final Activity a) {
        //fetch config file
        if (HttpUtils.isNetworkAvailable(a)) {
            String url;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = "https://config-host.example/tse/v3.6/fetch_config700.php";
            } else {
                url = "http://config-host.example/tse/v3.6/fetch_config700.php";
            }

            JsonObjectRequest fetchConfigRequest = new JsonObjectRequest
                    (url,
                            null, new ConfigResponseListener(this, a),
                            new Response.ErrorListener() {
                                @Override
                                public final void onErrorResponse(VolleyError error) {
                                    listener.onConfigFailed();
                                }
                            });

            try {
                ((App) a.getApplication()).getRequestQueue().add(fetchConfigRequest);
            } catch (Exception e) {
                e.printStackTrace();
                Volley.newRequestQueue(a, null).add(fetchConfigRequest);
            }
        } else {
            listener.onConfigFailed();
        }
    }
}
