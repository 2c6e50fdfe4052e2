/*
 * Coordinates startup across several callbacks. onCreate either asks ConfigFetcher for fresh
 * config or goes straight to checkAndProceed. The fetcher reports back through onConfigLoaded or
 * onConfigFailed, and both end in checkAndProceed. The dialogs call back through onRetry, which
 * fetches again, and through onCancel and onQuitConfirmed, which decide whether navigation
 * happens. These steps share state through default SharedPreferences flags: v372 marks a completed
 * config load and provider migration, temazzo and force_done mark other one-time steps, and
 * blocking_dialog_accepted is read before the blocking dialog is shown.
 */
package pr.adcda.bilbaora.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;

import f.u.c.k.t.h.e.d.e.v.ToastUtil;

import net.ts.search.engine.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.config.ConfigFetcher;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.dialog.ConnectionErrorDialogFragment;
import pr.adcda.bilbaora.dialog.QuitDialogFragment;
import pr.adcda.bilbaora.model.SearchEngine;
import pr.adcda.bilbaora.policy_additions.PoliciesActivity;

/**
 * Launch screen: builds its own layout, decides whether to refetch remote config, runs one-time
 * preference migrations, then opens PoliciesActivity (until they are accepted) or MainActivity, or
 * shows a blocking or error dialog.
 */
public class SplashActivity extends AppCompatActivity implements QuitDialogFragment.QuitListener, ConnectionErrorDialogFragment.ConnectionErrorListener, ConfigFetcher.ConfigCallback {

    /**
     * Each field holds the fragment last shown, so an older copy found by its tag can be dismissed
     * before a new one takes its place.
     */
    ConnectionErrorDialogFragment errorDialog;
    QuitDialogFragment blockingDialog;
    /**
     * Kept so onRetry can start another fetch with the same fetcher.
     */
    private ConfigFetcher configFetcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ToastUtil.showToast(this, "DemoUser77");
        super.onCreate(savedInstanceState);

        // First-launch step that stores theme slot 0 with the first entries of the light and dark
        // color arrays, then sets temazzo so later launches keep the user's choice.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("temazzo", false)) {
            ThemeHelper.saveThemePrefs(0, getResources().getIntArray(R.array.theme_colors)[0], getResources().getIntArray(R.array.theme_colors_dark)[0], this);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("temazzo", true).apply();

        }
        int theme = R.style.SplashTheme1;
        // Stored values 0 to 5 and 6 to 11 share the same six splash themes. For example, 7
        // selects SplashTheme2 and 11 selects SplashTheme6, and any other value keeps
        // SplashTheme1.
        int tPref = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_preference2", 0);
        switch (tPref) {
            case 0:
            case 6:
                theme = R.style.SplashTheme1;
                break;
            case 1:
            case 7:
                theme = R.style.SplashTheme2;
                break;
            case 2:
            case 8:
                theme = R.style.SplashTheme3;
                break;
            case 3:
            case 9:
                theme = R.style.SplashTheme4;
                break;
            case 4:
            case 10:
                theme = R.style.SplashTheme5;
                break;
            case 5:
            case 11:
                theme = R.style.SplashTheme6;
                break;
        }
        // Runs before any view is created, so the layout built below uses this theme.
        setTheme(theme);
        ThemeHelper.applyStatusBarColor(this);
        // On Lollipop and later the status bar is painted in the theme color. The translucent flag
        // is cleared because it would stop setStatusBarColor from taking effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeHelper.getThemeColor(this));
        }
        // The layout is built in code: a centered logo and a white indeterminate spinner pinned to
        // the bottom center.
        FrameLayout frameLayout = new FrameLayout(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.icona_bianca_trasp_background_long_shadow);
        // Create layoutParams, the 300px are the desired sizes
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(300, 300);
        // Center in the parent
        logoParams.gravity = Gravity.CENTER;
        // Set the layout params to the ImageView
        logo.setLayoutParams(logoParams);

        frameLayout.addView(logo);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        progressBar.setLayoutParams(lp);
        frameLayout.addView(progressBar);
        setContentView(frameLayout);


        configFetcher = new ConfigFetcher(this);
        // Config is fetched again when the last fetch is more than 60000 ms old. For example, a
        // fetch made 30 s ago skips this branch.
        if ((System.currentTimeMillis() - PrefStore.getLastFetchConfigTime(this)) > 1000 * 60) {
            this.configFetcher.fetchConfig(this);
        } else {
            // Within that minute, a new fetch still happens when the stored blocking-dialog JSON
            // has enable true. Missing or unreadable JSON leaves c false, and startup goes on with
            // the cached config.
            boolean c = false;
            try {
                JSONObject data = new JSONObject(PrefStore.getBlockingDialogKey(this));
                c = data.getBoolean("enable");
            } catch (Exception e) {

            }
            if (c) {
                this.configFetcher.fetchConfig(this);
            } else {
                checkAndProceed();
            }
        }
    }

    private void showErrorDialog() {
        // Any dialog left under the same tag, for instance after the activity is recreated, is
        // dismissed first so only one error dialog is shown.
        this.errorDialog = (ConnectionErrorDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "error_initializ_app");
        if (this.errorDialog != null) {
            try {
                this.errorDialog.dismiss();
            } catch (java.lang.Exception e) {
            }
        }
        try {
            this.errorDialog = new ConnectionErrorDialogFragment();
            this.errorDialog.show(getSupportFragmentManager(), "error_initializ_app");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onConfigLoaded() {
        // One-time migration, guarded by v372, that turns the older provider keys into the current
        // selection.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("v372")) {
            try {
                // A stored numeric id takes priority. Both legacy keys are then removed with
                // commit, so they are gone before the flag below is written.
                if (PreferenceManager.getDefaultSharedPreferences(this).contains("selected_provider_id")) {
                    ProviderSelection.saveSelectedProviderIds(this, PreferenceManager.getDefaultSharedPreferences(this).getInt("selected_provider_id", 0));
                    PreferenceManager.getDefaultSharedPreferences(this).edit().remove("selected_provider_id").commit();
                    if (PreferenceManager.getDefaultSharedPreferences(this).contains("torrent_search_provider2"))
                        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("torrent_search_provider2").commit();
                } else {
                    if (PreferenceManager.getDefaultSharedPreferences(this).contains("torrent_search_provider2")) {
                        String legacyName = PreferenceManager.getDefaultSharedPreferences(this).getString("torrent_search_provider2", null);
                        SearchEngine engine = null;
                        // A legacy engine name is used only when the repository finds that engine
                        // and it is enabled; otherwise the preferred providers become the
                        // selection. Anything thrown here is caught below, which skips the
                        // migration.
                        if (legacyName != null && (engine = ProviderRepository.getInstance(this.getApplicationContext()).findEngine(legacyName)).enabled)
                            ProviderSelection.saveSelectedProviderIds(this, engine.id);
                        else {
                            ProviderSelection.saveSelectedProviderIds(this, PrefStore.getPreferredProviders(this));
                        }
                        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("torrent_search_provider2").commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Written even when the migration threw, so the migration runs at most once and
        // checkAndProceed treats the app as initialized.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("v372", true).apply();
        checkAndProceed();
    }

    @Override
    public final void onConfigFailed() {
        // A failed fetch still continues on cached config when an earlier load set v372; on a
        // first launch it leads to the error dialog.
        checkAndProceed();
    }

    private void checkAndProceed() {
        // Without v372 no config has ever loaded, so startup stops at the error dialog with its
        // retry and cancel choices.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("v372")) {
            // Forced preferred providers overwrite the selection only once; force_done stops later
            // launches from repeating it.
            if (PrefStore.isForcePreferredProviders(this) && !PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("force_done", false)) {

                ProviderSelection.saveSelectedProviderIds(this, PrefStore.getPreferredProviders(this));
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putBoolean("force_done", true).apply();
            }
            // When the blocking dialog is shown, navigation waits for onQuitConfirmed.
            if (!showBlockingDialog(this)) {

                openNextScreen();
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        } else {
            showErrorDialog();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Opens PoliciesActivity while a policies URL is set and not yet accepted, else MainActivity.
     */
    private void openNextScreen() {
        if (PrefStore.getPoliciesUrl(this.getApplicationContext()).length() > 0
                && !PrefStore.isPoliciesDialogAccepted(this.getApplicationContext())) {
            startActivity(new Intent(this, PoliciesActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Returns true only when the stored config has "enable" true, the user has not accepted yet
     * and the dialog is shown; any parse error returns false so startup continues.
     */
    private boolean showBlockingDialog(AppCompatActivity activity) {
        try {
            JSONObject data = new JSONObject(PrefStore.getBlockingDialogKey(this.getApplicationContext()));
            if (data.getBoolean("enable")) {
                if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("blocking_dialog_accepted", false)) {
                    // A copy already attached under this tag is dismissed, so two blocking dialogs
                    // are never stacked.
                    this.blockingDialog = (QuitDialogFragment) getSupportFragmentManager().findFragmentByTag("blocking_fragment");
                    if (this.blockingDialog != null) {
                        try {
                            this.blockingDialog.dismiss();
                        } catch (java.lang.Exception e) {
                        }
                    }
                    // If title or descr is missing, the read throws and control falls through to
                    // return false, so startup continues without the dialog.
                    String title, descr = null;
                    try {
                        title = data.getString("title");
                        descr = data.getString("descr");
                        this.blockingDialog = QuitDialogFragment.newInstance(title, descr);
                        this.blockingDialog.show(getSupportFragmentManager(), "blocking_fragment");
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onQuitConfirmed(boolean result) {
        // Confirming continues to the next screen; declining only closes the splash.
        if (result) {
            openNextScreen();
            finish();
        } else
            finish();
    }

    @Override
    public final void onRetry() {
        // Runs the same fetch again, and its callbacks lead back to checkAndProceed.
        this.configFetcher.fetchConfig(this);
    }

    @Override
    public final void onCancel() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
