package pr.adcda.bilbaora.activities;

import com.android.volley.p;
import com.android.volley.u;

/**
 * Volley error callback; errors are ignored.
 */
final class ErrorListener implements p.a_2 {
    final NetworkActivity activity;

    ErrorListener(NetworkActivity networkActivity) {
        this.activity = networkActivity;
    }

    @Override
    public final void a(u error) {
    }
}
