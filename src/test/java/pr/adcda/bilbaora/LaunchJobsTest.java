/*
 * Drives the launch path as a user would under Robolectric. Each test starts SplashActivity
 * through launch(), which idles until the splash finishes or shows a dialog fragment. It then
 * follows the opened screen with assertOpened, which checks that the source is finishing and
 * returns the next started Intent so the following activity can be built from it. A local server
 * is started before every test, and tests change its answers through the standin.config,
 * standin.eea and standin.log properties, or cut it off by pointing https.proxyPort at a closed
 * port, resetting the property in a finally block. Results are read back through PrefStore,
 * ProviderSelection, ProviderRepository and the default SharedPreferences.
 */
package pr.adcda.bilbaora;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SearchResultsActivity2;
import pr.adcda.bilbaora.activities.SplashActivity;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.policy_additions.PoliciesActivity;
import pr.adcda.bilbaora.policy_additions.QuitActivity;
import pr.adcda.bilbaora.widgets.MyAppWidget;

/** Jobs 1 (launch), 8 (policies), 9 (widget) and 10 (P7 token), run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    /**
     * The Robolectric application, used by the tests' preference, token and repository reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts the local server before each test; the first launch depends on reaching it, as the
     * server-down test shows by breaking the proxy port and getting the initialization error
     * dialog.
     */
    @Before
    public void server() throws IOException {
        standin.StandIn.start();
    }

    @Test
    public void launchStoresConfigMigratesOldProviderAndOpensPoliciesThenSearch() {
        // Seeds the old provider key so the launch can be seen to migrate it: afterwards the key
        // is gone and the selection holds exactly {3}.
        prefs().edit().putString("torrent_search_provider2", "Cedar").commit();
        SplashActivity splash = launch();
        // The splash must be finishing and its next Intent must target PoliciesActivity; that same
        // Intent builds the policies screen, so any extras the splash set reach it.
        PoliciesActivity policies = Robolectric.buildActivity(PoliciesActivity.class, assertOpened(PoliciesActivity.class, splash)).setup().get();
        // The checkbox is ticked first, because the accept button stays disabled until it is, as
        // the policies test checks.
        policies.findViewById(R.id.checkboxAcceptPolicies).performClick();
        policies.findViewById(R.id.btnPolicyAccept).performClick();
        assertTrue(PrefStore.isPoliciesDialogAccepted(app));
        assertOpened(MainActivity.class, policies);
        // A second launch, with the policies now accepted, goes straight to the main screen
        // instead of the policies screen.
        assertOpened(MainActivity.class, launch());
        // These values are the ones the first launch stored from the fetched config.
        assertEquals("Birch", ProviderRepository.getInstance(app).getEngine(2).name);
        assertEquals("standin-api-key", PrefStore.getApiKey(app));
        assertArrayEquals(new int[] {3}, ProviderSelection.getSelectedProviderIds(app));
        assertFalse(prefs().contains("torrent_search_provider2"));
    }

    @Test
    public void firstLaunchWithServerDownOffersRetryAndCancel() throws IOException {
        // Saved so it can be put back; the app reaches the config host through this https proxy.
        String port = System.getProperty("https.proxyPort");
        // Binding port 0 gets a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket dead = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(dead.getLocalPort()));
        }
        try {
            SplashActivity cancelled = launch();
            // The failed fetch shows a dialog fragment tagged error_initializ_app; its negative
            // button ends the splash without opening any screen.
            click(button(cancelled, "error_initializ_app", BUTTON_NEGATIVE));
            assertTrue(cancelled.isFinishing());
            assertNull(shadowOf(cancelled).getNextStartedActivity());

            SplashActivity retried = launch();
            // The port is restored before Retry is pressed, so the retried fetch reaches the
            // server.
            System.setProperty("https.proxyPort", port);
            click(button(retried, "error_initializ_app", BUTTON_POSITIVE));
            // Retry runs the fetch again asynchronously, so the test idles until the splash
            // finishes instead of asserting right after the click.
            Idle.until(retried::isFinishing);
            assertOpened(PoliciesActivity.class, retried);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void blockingDialogQuitsOrGoesOnAndIsRemembered() {
        // Makes the served config carry an enabled blocking dialog for this test only.
        System.setProperty("standin.config", "{\"blocking_dialog\":{\"enable\":true,\"title\":\"Stop\",\"descr\":\"Update\"}}");
        try {
            SplashActivity quit = launch();
            // Negative on the blocking_fragment dialog quits: the splash finishes and starts no
            // screen.
            click(button(quit, "blocking_fragment", BUTTON_NEGATIVE));
            assertTrue(quit.isFinishing());
            assertNull(shadowOf(quit).getNextStartedActivity());

            // The dialog shows again after a quit, so only an acceptance is remembered.
            SplashActivity yes = launch();
            click(button(yes, "blocking_fragment", BUTTON_POSITIVE));
            assertOpened(PoliciesActivity.class, yes);
            assertOpened(PoliciesActivity.class, launch()); // no dialog once accepted
        } finally {
            System.clearProperty("standin.config");
        }
    }

    @Test
    public void policiesShowTheRegionPageAndRecordTheChoice() {
        launch();
        // Set after launch(), so the launch's own config fetch runs without it, and cleared once
        // the page URL is known.
        System.setProperty("standin.eea", "true");
        PoliciesActivity fromSettings;
        try {
            fromSettings = Robolectric.buildActivity(PoliciesActivity.class,
                    new Intent(app, PoliciesActivity.class).putExtra("from_settings", true)).setup().get();
            // The page loads asynchronously; page() stays null until the WebView has been given a
            // URL.
            Idle.until(() -> page(fromSettings) != null);
        } finally {
            System.clearProperty("standin.eea");
        }
        // With the region flag the page is the base policies URL plus _EU.php; without it, as in
        // the second half, it is the base plus .php.
        assertEquals(PrefStore.getPoliciesUrl(app) + "_EU.php", page(fromSettings));
        fromSettings.findViewById(R.id.btnPolicyRefuse).performClick();
        // Refusing opens a confirmation dialog; its negative button stores gdpr_status 0, leaves
        // the policies unaccepted and opens QuitActivity.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE));
        // The default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, prefs().getInt("gdpr_status", -1));
        assertFalse(PrefStore.isPoliciesDialogAccepted(app));
        assertOpened(QuitActivity.class, fromSettings);

        // Built without the from_settings extra, as on a first launch, so the plain page loads and
        // the accept flow is checked.
        PoliciesActivity first = Robolectric.buildActivity(PoliciesActivity.class).setup().get();
        Idle.until(() -> page(first) != null);
        assertEquals(PrefStore.getPoliciesUrl(app) + ".php", page(first));
        View accept = first.findViewById(R.id.btnPolicyAccept);
        assertFalse(accept.isEnabled());
        first.findViewById(R.id.checkboxAcceptPolicies).performClick();
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertEquals(1, prefs().getInt("gdpr_status", -1));
        assertTrue(PrefStore.isPoliciesDialogAccepted(app));
        assertOpened(MainActivity.class, first);
    }

    @Test
    public void widgetShowsTheIconAndOpensSearch() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The returned id gives the inflated widget view, whose image the test then inspects and
        // clicks.
        int id = shadowOf(manager).createWidget(MyAppWidget.class, R.layout.my_app_widget);
        ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.appwidget_image);
        // Checks that the image was created from the launcher icon resource.
        assertEquals(R.mipmap.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        // The click starts MainActivity through the application, so the started Intent is read
        // from the application's shadow, not from an activity's.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkScreenStoresATokenThatSearchesCarry() {
        launch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen asks for the token asynchronously; the test waits until PrefStore holds
        // one and keeps that value.
        Idle.until(() -> PrefStore.getP7Token(app) != null);
        String token = PrefStore.getP7Token(app);
        ((TextView) main.findViewById(R.id.edtInputDomain)).setText("ubuntu");
        main.findViewById(R.id.myFAB).performClick();
        // The FAB starts the results screen; this Intent builds SearchResultsActivity2 below.
        Intent results = shadowOf(main).getNextStartedActivity();

        ByteArrayOutputStream log = new ByteArrayOutputStream(); // the stand-in's request log
        PrintStream err = System.err;
        // With System.err swapped for an autoflushing buffer and standin.log set, each request the
        // server sees lands in log; both are put back in finally even if the wait fails.
        System.setErr(new PrintStream(log, true));
        System.setProperty("standin.log", "true");
        try {
            Robolectric.buildActivity(SearchResultsActivity2.class, results).setup();
            Idle.until(() -> log.toString().contains("/search?"));
        } finally {
            System.clearProperty("standin.log");
            System.setErr(err);
        }
        // Takes the token parameter of the first logged search request, e.g. a line holding
        // /search?q=x&token=ab-1 gives ab-1; \S* keeps the match inside one request.
        Matcher search = Pattern.compile("/search\\?\\S*token=([\\w-]+)").matcher(log.toString());
        // Passing the log as the message prints every logged request when no search request was
        // found.
        assertTrue(log.toString(), search.find());
        // resuming the results screen asks for a new token, which the search may already carry
        assertTrue(search.group(1).equals(token) || search.group(1).equals(PrefStore.getP7Token(app)));
    }

    /** Starts the launcher screen and idles until it opens another screen or shows a dialog. */
    private static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Finishing means the splash opened another screen; a non-empty fragment list means one of
        // its dialogs, error or blocking, is up.
        Idle.until(() -> splash.isFinishing() || !splash.getSupportFragmentManager().getFragments().isEmpty());
        return splash;
    }

    /**
     * Looks up the dialog fragment by tag and returns one of its AlertDialog buttons; with no
     * fragment under that tag the call fails with a NullPointerException.
     */
    private static View button(SplashActivity splash, String dialogTag, int which) {
        DialogFragment dialog = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag(dialogTag);
        return ((AlertDialog) dialog.getDialog()).getButton(which);
    }

    /** Clicks as a user does; dialog buttons act through a message on the main looper. */
    private static void click(View view) {
        view.performClick();
        // Idling for 0 ms lets that queued message run, so the button's action has happened when
        // click returns.
        Idle.forMillis(0);
    }

    /**
     * getNextStartedActivity takes the Intent off the shadow's list, so each call sees the next
     * started screen; the returned Intent lets the caller build the opened screen.
     */
    private static Intent assertOpened(Class<? extends Activity> screen, Activity from) {
        assertTrue(from.isFinishing());
        Intent opened = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /**
     * The last URL loaded into the policy WebView, or null before any load.
     */
    private static String page(Activity policies) {
        return shadowOf((WebView) policies.findViewById(R.id.policyWebview)).getLastLoadedUrl();
    }

    /**
     * The default SharedPreferences, where the old provider key and gdpr_status are read.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
