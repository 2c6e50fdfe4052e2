// Stand-in for the StartApp ads SDK, which no package registry serves: it has only the calls the app
// makes, and each call merely writes to android.util.Log (no ads, no network).
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public final class StartAppSDK {
    private static final String TAG = "StartAppSDK";

    public static void init(Context context, String appId, boolean returnAds) {
        Log.d(TAG, "init " + appId + " " + returnAds);
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        Log.d(TAG, "setUserConsent " + consentType + " " + timestamp + " " + enabled);
    }
}
