package pr.adcda.bilbaora.activities;

import android.support.v7.app.c;

import com.android.volley.toolbox.m;
import com.android.volley.toolbox.q;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.config.PrefStore;

/**
 * On each resume, sends a request to the stored endpoint when one is set; otherwise clears the
 * stored P7 token.
 */
public abstract class NetworkActivity extends c {
    @Override
    public void onResume() {
        super.onResume();
        if (PrefStore.getEndpointP7Token(this) != null && PrefStore.getEndpointP7Token(this).length() > 0) {
            m req = new m(PrefStore.getEndpointP7Token(this), null, new ResponseListener(this), new ErrorListener(this));
            try {
                ((App) getApplication()).getRequestQueue().a(req);
            } catch (Exception e) {
                e.printStackTrace();
                // If the app-level queue fails, a new queue is made and the request goes through
                // it.
                q.a(this, null).a(req);
            }
        } else {
            PrefStore.setP7Token(this, null);
        }
    }
}
