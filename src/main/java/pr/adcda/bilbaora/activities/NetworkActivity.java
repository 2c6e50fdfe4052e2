/*
 * Each time a subclass resumes, it requests JSON from a stored endpoint through Volley, and
 * ResponseListener and ErrorListener receive the outcome; when no endpoint is set, the stored
 * token is cleared instead.
 */
package pr.adcda.bilbaora.activities;

import android.support.v7.app.AppCompatActivity;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.config.PrefStore;

public abstract class NetworkActivity extends AppCompatActivity {
    @Override
    public void onResume() {
        super.onResume();
        if (PrefStore.getEndpointP7Token(this) != null && PrefStore.getEndpointP7Token(this).length() > 0) {
            // Passing a null body makes Volley send a GET.
            JsonObjectRequest req = new JsonObjectRequest(PrefStore.getEndpointP7Token(this), null, new ResponseListener(this), new ErrorListener(this));
            try {
                ((App) getApplication()).getRequestQueue().add(req);
            } catch (Exception e) {
                e.printStackTrace();
                // If the app's shared queue cannot be reached, a new queue built for this activity
                // sends the request instead.
                Volley.newRequestQueue(this, null).add(req);
            }
        } else {
            PrefStore.setP7Token(this, null);
        }
    }
}
