/*
 * Builds a search request URL by appending the search settings, the stored API key and the P7
 * token from PrefStore as encoded query parameters.
 */
package pr.adcda.bilbaora.urls;

import android.content.Context;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import pr.adcda.bilbaora.config.PrefStore;

public final class UrlBuilder {

    /**
     * Appends the search values, the stored API key and the P7 token to searchUrl as query
     * parameters.
     */
    public static URL build(String searchUrl, String query, String sort, String cat, int page, boolean adult,
                            int[] providerIds, boolean concurrent, Context context) {
        String providers = "";
        for (int i = 0; i < providerIds.length; i++) {
            // Comma-joined ids: {1, 4} gives "1,4", sent encoded as 1%2C4; an empty array sends an
            // empty value.
            providers += (i > 0 ? "," : "") + providerIds[i];
        }
        String token = PrefStore.getP7Token(context);
        try {
            // Any query already in searchUrl stays in front, so a URL ending in "?v=2" keeps v=2
            // first; a null token is sent as an empty value.
            return new URL(Uri.parse(searchUrl).buildUpon()
                    .appendQueryParameter("q", query)
                    .appendQueryParameter("sort", sort)
                    .appendQueryParameter("cat", cat)
                    .appendQueryParameter("page", String.valueOf(page))
                    .appendQueryParameter("adult", adult ? "1" : "0")
                    .appendQueryParameter("providers", providers)
                    .appendQueryParameter("concurrent", concurrent ? "1" : "0")
                    .appendQueryParameter("key", PrefStore.getApiKey(context))
                    .appendQueryParameter("token", token == null ? "" : token)
                    .build().toString());
        } catch (MalformedURLException e) {
            // Uri.parse does not validate, but new URL throws for a string without a known
            // protocol; this rethrows that as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }
}
