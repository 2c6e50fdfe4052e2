// Stand-in for the StartApp ads SDK, which no package registry serves: it has only the calls the app
// makes, and each call merely writes to android.util.Log (no interstitial is shown).
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public final class StartAppAd {
    private static final String TAG = "StartAppAd";

    public static void showAd(Context context) {
        Log.d(TAG, "showAd " + context.getClass().getSimpleName());
    }

    public static void disableSplash() {
        Log.d(TAG, "disableSplash");
    }
}
