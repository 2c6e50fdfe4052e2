/*
 * Keeps the user's theme choice in the default shared preferences as an index plus a primary and a
 * dark color, and turns that index into activity and alert dialog style resources. saveThemePrefs
 * writes the three values. getThemeStyle and getAlertDialogStyle read the index and map it the
 * same way: 0 to 5 give the light styles and 6 to 11 their dark forms. applyTheme sets the style
 * and then colors the status bar from the stored dark color.
 */
package pr.adcda.bilbaora.config;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import net.ts.search.engine.R;

public final class ThemeHelper {
    // preference keys for the theme id, primary color and dark color

    private static final String THEME_PREF2 = "theme_preference2";

    /**
     * Primary color as a packed int; getThemeColor falls back to the first entry of theme_colors
     * when none is stored.
     */
    private static final String THEME_PRIMARY_COLOR_PREF2 = "theme_color_preference2";

    /**
     * Dark color used for the status bar; applyStatusBarColor falls back to the first entry of
     * theme_colors_dark.
     */
    private static final String THEME_DARK_COLOR_PREF2 = "theme_color_dark_preference2";

    /**
     *
     * @param themeId a number indicating which theme to use
     * @param themePrimaryColor the primary app color
     * @param themeDarkColor the app dark color
     */
    public static void saveThemePrefs(int themeId, int themePrimaryColor, int themeDarkColor, Context c) {
        // Each value is written in its own edit. themeId should be 0 to 11: any other value is
        // stored but read back as the first light theme.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putInt
                        (THEME_PREF2, themeId).apply();

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putInt
                        (THEME_PRIMARY_COLOR_PREF2, themePrimaryColor).apply();

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putInt
                        (THEME_DARK_COLOR_PREF2, themeDarkColor).apply();
    }

    /**
     * return the theme style selected by the user in preferences
     * @param c context
     * @return id of the theme style to apply
     */
    public static int getThemeStyle(Context c) {
        // Example: a stored index of 8 gives AppTheme3Dark here and MyAlertDialogStyle3Dark in
        // getAlertDialogStyle; with nothing stored, the default 0 gives AppTheme1.
        int themePref = PreferenceManager.getDefaultSharedPreferences(c)
                .getInt
                        (THEME_PREF2, 0);

        switch (themePref) {
            case 0:
                return R.style.AppTheme1;
            case 1:
                return R.style.AppTheme2;
            case 2:
                return R.style.AppTheme3;
            case 3:
                return R.style.AppTheme4;
            case 4:
                return R.style.AppTheme5;
            case 5:
                return R.style.AppTheme6;
            case 6:
                return R.style.AppTheme1Dark;
            case 7:
                return R.style.AppTheme2Dark;
            case 8:
                return R.style.AppTheme3Dark;
            case 9:
                return R.style.AppTheme4Dark;
            case 10:
                return R.style.AppTheme5Dark;
            case 11:
                return R.style.AppTheme6Dark;
            default:
                return R.style.AppTheme1;
        }
    }

    public static void applyTheme(Activity a) {
        // setTheme affects only views inflated after it, so applyTheme belongs before the activity
        // sets its content view.
        a.setTheme(getThemeStyle(a));

        applyStatusBarColor(a);
    }

    public static int getAlertDialogStyle(Context c) {
        int themePref = PreferenceManager.getDefaultSharedPreferences(c)
                .getInt
                        (THEME_PREF2, 0);

        // This switch must keep the same index order as getThemeStyle so that dialogs match the
        // activity theme.
        switch (themePref) {
            case 0:
                return R.style.MyAlertDialogStyle1;
            case 1:
                return R.style.MyAlertDialogStyle2;
            case 2:
                return R.style.MyAlertDialogStyle3;
            case 3:
                return R.style.MyAlertDialogStyle4;
            case 4:
                return R.style.MyAlertDialogStyle5;
            case 5:
                return R.style.MyAlertDialogStyle6;
            case 6:
                return R.style.MyAlertDialogStyle1Dark;
            case 7:
                return R.style.MyAlertDialogStyle2Dark;
            case 8:
                return R.style.MyAlertDialogStyle3Dark;
            case 9:
                return R.style.MyAlertDialogStyle4Dark;
            case 10:
                return R.style.MyAlertDialogStyle5Dark;
            case 11:
                return R.style.MyAlertDialogStyle6Dark;
            default:
                return R.style.MyAlertDialogStyle1;
        }
    }

    public static void applyStatusBarColor(Activity a) {
        int color;
        try {
            // setStatusBarColor exists only from Lollipop on; older versions keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = a.getWindow();
                // The window draws the status bar color only when it draws system bar backgrounds,
                // so this flag is set first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The fallback array entry is read even when a color is stored. An empty array
                // would throw here, and the catch below logs it.
                color = PreferenceManager.getDefaultSharedPreferences(a)
                        .getInt
                                (THEME_DARK_COLOR_PREF2, a.getResources().getIntArray(R.array
                                        .theme_colors_dark)[0]);
                window.setStatusBarColor(color);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getThemeColor(Activity a) {
        // Unlike applyStatusBarColor, there is no catch here, so an empty theme_colors array would
        // throw to the caller.
        return PreferenceManager.getDefaultSharedPreferences(a)
                .getInt
                        (THEME_PRIMARY_COLOR_PREF2, a.getResources().getIntArray(R.array
                                .theme_colors)[0]);
    }
}
