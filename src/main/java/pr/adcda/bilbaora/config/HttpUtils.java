/*
 * Network helpers: a connectivity check and a blocking GET that returns the response body as text,
 * with timeouts taken from the default shared preferences and any HTTP error status turned into an
 * IOException.
 */
package pr.adcda.bilbaora.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network at all, not only when it is disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Returns the body of a GET on the url, with the configured timeouts (in seconds).
     */
    public static String fetch(URL url, Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The preferences hold seconds; the default 15 becomes 15000 ms.
            connection.setConnectTimeout(PreferenceManager.getDefaultSharedPreferences(context).getInt("connection_timeout", 15) * 1000);
            connection.setReadTimeout(PreferenceManager.getDefaultSharedPreferences(context).getInt("read_timeout", 15) * 1000);
            // Calling getResponseCode sends the request; 4xx and 5xx statuses both end here.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line ends are rewritten as '\n' and one follows every line, so "a\r\nb" is
                // returned as "a\nb\n"; an empty body gives "".
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            // Runs on success and on every exception.
            connection.disconnect();
        }
    }
}
