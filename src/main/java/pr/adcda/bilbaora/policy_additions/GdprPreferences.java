/*
 * Reads and writes a single int under the gdpr_status key in the default shared preferences; a key
 * never written reads as -1, and writes use apply().
 */
package pr.adcda.bilbaora.policy_additions;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 0=NO 1=YES -1=NOTCHECKED
 */
public final class GdprPreferences {

  public static int getGdprStatus(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("gdpr_status", -1);
  }

  public static void setGdprStatus(Context context, int status) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("gdpr_status", status)
        .apply();
  }

}
