package pr.adcda.bilbaora.activities;

import com.android.volley.Response;

import org.json.JSONObject;

import pr.adcda.bilbaora.config.PrefStore;

/**
 * Volley response callback of the P7 token request; stores the answered token.
 */
final class ResponseListener implements Response.Listener<JSONObject> {
    final NetworkActivity activity;

    ResponseListener(NetworkActivity networkActivity) {
        this.activity = networkActivity;
    }

    @Override
    public final void onResponse(JSONObject response) {
        PrefStore.setP7Token(activity, response.optString("token", null));
    }
}
