/*
 * Volley error callback attached to each request NetworkActivity sends; it keeps that activity and
 * does nothing with failed responses.
 */
package pr.adcda.bilbaora.activities;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorListener implements Response.ErrorListener {
    final NetworkActivity activity;

    ErrorListener(NetworkActivity networkActivity) {
        this.activity = networkActivity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
    }
}
