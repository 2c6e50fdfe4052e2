// Stand-in for the StartApp ads SDK, which no package registry serves: an empty view whose loadAd()
// merely writes to android.util.Log (no ad is loaded or shown).
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class Mrec extends FrameLayout {

    public Mrec(Context context) {
        super(context);
    }

    public void loadAd() {
        Log.d("Mrec", "loadAd");
    }
}
