/*
 * Bridges the app to the StartApp ad SDK: it records the user's ad consent and holds the activity
 * that ad display is tied to.
 */
package pr.adcda.bilbaora.config;

import android.app.Activity;
import android.content.Context;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public final class AdManager {

    public Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only 1 grants and only 0 denies consent, and each is stamped with the current time; any
     * other value leaves the SDK's consent untouched.
     */
    public static void setUserConsent(final Context context, final int consent) {
        if (consent == 1) {
            StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), true);
        } else
        if (consent == 0) {
            StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), false);
        }
    }

    public final void showAd(final boolean force) {
        if ("pro".equals("pro")) {
            return;
        }

        final String mediator = PrefStore.getAdMediator(this.activity);
        if (mediator.equals("adincube")) {
            StartAppAd.showAd(activity);
        }
    }
}
