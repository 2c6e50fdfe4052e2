/*
 * Checks two network rules against a local HttpServer and a closed port. HttpUtils.fetch returns a
 * body or throws IOException, and ConfigFetcher reports failure through its callback both with no
 * active network and when its host can't be reached. Closed ports come from deadPort(), and the
 * https proxy property is put back after use.
 */
package pr.adcda.bilbaora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pr.adcda.bilbaora.config.ConfigFetcher;
import pr.adcda.bilbaora.config.HttpUtils;

/** Rules of the network part: a GET's body or its failure, and the config fetch's failure path. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Binds port 0 to get a free port, then closes the socket so the returned port refuses
     * connections.
     */
    private static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void fetchGivesTheBodyAndFailsOnAnErrorStatusOrADeadHost() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, with status 200 only for /ok and 400 otherwise, so the
        // two fetches differ only in status.
        server.createContext("/", ex -> {
            byte[] body = "a\nb".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 400, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The body a\nb comes back as a\nb\n: fetch ends each line it reads with a newline,
            // the last one included.
            assertEquals("a\nb\n", HttpUtils.fetch(new URL(base + "/ok"), ctx));
            assertThrows(IOException.class, () -> HttpUtils.fetch(new URL(base + "/bad"), ctx));
        } finally {
            server.stop(0);
        }
        URL dead = new URL("http://127.0.0.1:" + deadPort() + "/ok");
        assertThrows(IOException.class, () -> HttpUtils.fetch(dead, ctx));
    }

    @Test
    public void configFetchReportsFailureWithoutNetworkAndWhenTheHostFails() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Single-element arrays let the anonymous callback change counts, since inner classes can
        // only capture effectively final locals.
        int[] failed = {0};
        boolean[] loaded = {false};
        ConfigFetcher fetcher = new ConfigFetcher(new ConfigFetcher.ConfigCallback() {
            @Override public void onConfigLoaded() { loaded[0] = true; }
            @Override public void onConfigFailed() { failed[0]++; }
        });

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the failure is already counted when fetchConfig returns, with no
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        fetcher.fetchConfig(a);
        assertEquals(1, failed[0]);

        // The config host is reached through the https proxy of the test JVM: point it at a closed port.
        shadowOf(cm).setActiveNetworkInfo(network);
        String proxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(deadPort()));
        try {
            fetcher.fetchConfig(a);
            // The failure through the closed proxy port arrives asynchronously, so the test waits
            // for the second call.
            Idle.until(() -> failed[0] == 2);
        } finally {
            if (proxyPort == null) System.clearProperty("https.proxyPort");
            else System.setProperty("https.proxyPort", proxyPort);
        }
        // Neither path ever reaches onConfigLoaded.
        assertFalse(loaded[0]);
    }
}
