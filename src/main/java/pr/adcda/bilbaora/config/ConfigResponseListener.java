package pr.adcda.bilbaora.config;

import android.app.Activity;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Volley response callback of the config request; stores the config in the background.
 */
final class ConfigResponseListener implements Response.Listener<JSONObject> {
    final ConfigFetcher fetcher;
    final Activity activity;

    ConfigResponseListener(ConfigFetcher fetcher, Activity activity) {
        this.fetcher = fetcher;
        this.activity = activity;
    }

    @Override
    public final void onResponse(JSONObject response) {
        new ConfigSaveTask(this, response).execute();
    }
}
