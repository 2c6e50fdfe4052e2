/*
 * Implements onClickButton(int) by logging the number it receives to Flurry as a RATE_DIALOG event, with
 * user_choice set to its text form (2 becomes "2"). MainActivity hands an instance over through a
 * WeakReference during rating setup, and any logging failure is printed and ignored.
 */
package pr.adcda.bilbaora.activities;

import hotchemi.android.rate.OnClickButtonListener;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
* This one is used for responding to rate dialog
*/
final class RateDialogListener implements OnClickButtonListener {
    final MainActivity mainActivity;

    RateDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClickButton(int which) {
        //log user choice
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("user_choice", "" + which);
            FlurryAgent.logEvent("RATE_DIALOG", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
