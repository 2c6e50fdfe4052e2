/*
 * Application subclass holding one Volley request queue, created on the first getRequestQueue call
 * and reused afterwards by every caller.
 */
package pr.adcda.bilbaora;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class App extends Application {

    private RequestQueue requestQueue;

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }
}
