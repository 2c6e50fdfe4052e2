package pr.adcda.bilbaora.config;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.model.SearchEngine;

public final class ProviderSelection {

    // ids of the search engines picked by the user
    private static final String SELECTED_PROVIDER_IDS = "selected_provider_ids";

    /**
     *
     * @param c context
     * @return int array containing user selected integer values
     *
     * if any selected ids have been saved, the enabled ones are used
     * if not, or none of them is enabled, the preferred providers are used
     */
    public static int[] getSelectedProviderIds(Context c) {
        int[] selectedProviderIds;

        // get selected provider ids set in settings
        Set<String> providerIds =
                PreferenceManager.getDefaultSharedPreferences(c)
                        .getStringSet(SELECTED_PROVIDER_IDS,
                                null);

        if (providerIds == null) {
            // nothing was selected
            // return the preferred providers
            selectedProviderIds = PrefStore.getPreferredProviders(c);
        } else {
            // there are some selected provider ids
            // return them
            String[] providerIdsStrArray = providerIds.toArray(new String[providerIds.size()]);
            selectedProviderIds = new int[providerIdsStrArray.length];
            for (int i = 0; i < providerIdsStrArray.length; i++) {
                selectedProviderIds[i] = Integer.parseInt(providerIdsStrArray[i]);
            }

            // check to see if engines are still active
            ProviderRepository repository = ProviderRepository.getInstance(c);
            // get list of engines from database
            // to determine which ones are disabled
            ArrayList<SearchEngine> searchEngines = repository.getProviders();

            //the filtered ids (out of selectedProviderIds)
            ArrayList<Integer> filteredIds = new ArrayList<>();

            // loop through ids of selectedProviderIds which came from prefs
            for (int selectedProviderId : selectedProviderIds) {
                // add specific engine id when it's enabled
                for (int i = 0; i < searchEngines.size(); i++) {
                    if (selectedProviderId == searchEngines.get(i).id) {
                        if (searchEngines.get(i).enabled) {
                            filteredIds.add(selectedProviderId);
                        }
                    }
                }
            }
            if (filteredIds.size() == 0) {
                // use preferred engines
                selectedProviderIds = PrefStore.getPreferredProviders(c);
            } else {
                selectedProviderIds = DateFormatter.toIntArray(filteredIds);
            }
        }

        return selectedProviderIds;
    }

    /**
     *
     * @param c context
     * @param providersIds the ids which will be treated as user's desired default search engines
     *
     * Save list of providers (just ids)
     */
    public static void saveSelectedProviderIds(Context c, int... providersIds) {
        String[] strArray = providersIds.length == 0 ? new String[0]
                : Arrays.toString(providersIds).split("[\\[\\]]")[1].split(", ");

        Set<String> uniqueIds = new HashSet<>(Arrays.asList(strArray));
        // save selected provider ids in settings
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putStringSet(SELECTED_PROVIDER_IDS, uniqueIds)
                .apply();
    }

    private static final String torrent_client_key =
            "default_torrent_client_key";
    /**
     * This method sets the default torrent client which will handle magnet or torrent
     * links
     * @param packageName (torrent client's package name)
     * @param c context
     */
    public static void saveDefaultTorrentClient(String packageName, Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(torrent_client_key, packageName)
                .apply();
    }

    public static String getDefaultTorrentClient(Context c) {
        String defaultClient = c.getString(R.string.mopub_native_id);
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getString(torrent_client_key, defaultClient);
    }

    /**
     * This method determines if search suggestions would appear
     * @param c context
     * @return boolean describing if suggestions are enabled
     */
    public static boolean isSuggestionsEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("suggestions_enable", true);
    }

    /**
     * This method determines if search in engines should be done concurrently
     * @param c context
     * @return boolean describing should this search work concurrently
     */
    public static boolean isConcurrentSearchEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean("concurrent_search", false);
    }
}
