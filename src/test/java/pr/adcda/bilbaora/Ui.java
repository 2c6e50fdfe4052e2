package pr.adcda.bilbaora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pr.adcda.bilbaora.activities.SplashActivity;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.data.ProviderRepository;
import standin.StandIn;

/** What the tests do as the launcher and as a user: start the app, find views, answer dialogs. */
final class Ui {
    /** The repository singleton outlives a test's app under Robolectric: a new one for this test's app. */
    static ProviderRepository freshRepository(Context c) throws Exception {
        Field f = ProviderRepository.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ProviderRepository.getInstance(c);
    }

    /** Starts the app as the launcher does for a user who accepted the policies: the splash screen stores the config, then opens the main screen. */
    static Activity configure(Context app) throws Exception {
        StandIn.start();
        freshRepository(app);
        PrefStore.setPoliciesDialogAccepted(app, true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Idle.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> which) {
        if (type.isInstance(root) && which.test((T) root)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, which);
                if (found != null) return found;
            }
        return null;
    }

    static AlertDialog latestDialog() {
        Idle.forMillis(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Idle.forMillis(0);
    }
}
