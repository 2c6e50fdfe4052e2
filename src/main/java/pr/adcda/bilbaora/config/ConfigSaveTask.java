/*
 * Takes the JSON config object that a response listener hands over, copies its settings one by one
 * into the default shared preferences and rebuilds the provider table, then reports the outcome
 * through the fetcher's callback. The parsing and writing run in doInBackground, off the main
 * thread, and onPostExecute turns the result into onConfigLoaded or onConfigFailed on the main
 * thread. The response listener links the two ends: it supplies the activity used as context for
 * preferences, string resources and the database. It also reaches the ConfigFetcher whose listener
 * receives the result.
 */
package pr.adcda.bilbaora.config;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import net.ts.search.engine.R;

import org.json.JSONArray;
import org.json.JSONObject;

import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.model.SearchEngine;

/**
 * Raw AsyncTask: the parameter array is ignored and the result travels as an Object, which
 * loadConfig makes a Boolean. An AsyncTask instance can run only once, so each config response
 * needs a new task.
 */
final class ConfigSaveTask extends AsyncTask {
    /**
     * Supplies the activity context and the path back to the ConfigFetcher callback; it is read on
     * both the background thread and the main thread.
     */
    final ConfigResponseListener responseListener;
    /**
     * Parsed config; it is only read here, and every key below is looked up in this one object.
     */
    final JSONObject response;

    ConfigSaveTask(ConfigResponseListener r, JSONObject j) {
        this.responseListener = r;
        this.response = j;
    }

    /**
     * Runs on a background thread, so the many preference writes and the database delete and
     * inserts do not block the UI.
     */
    @Override protected final Object doInBackground(Object[] params) {
        return loadConfig();
    }

    /**
     * Called on the main thread with the value from loadConfig. loadConfig returns only true or
     * false, never null, so the unboxing below always has a value.
     */
    @Override protected final void onPostExecute(Object o) {
        Boolean shouldNotify = (Boolean) o;

        if (shouldNotify) {
            // Success means every required key was read and stored and the provider table was
            // refilled.
            this.responseListener.fetcher.listener.onConfigLoaded();
        } else {
            // Failure also covers a partial load: settings written before the failing key stay in
            // preferences.
            this.responseListener.fetcher.listener.onConfigFailed();
        }
    }

    /**
     *
     * @return a flag indicating if loading config worked
     *
     * This method parses the config json and puts its values into shared preferences.
     * It also replaces the providers stored in the database with the ones from the config.
     */
    private Boolean loadConfig() {
        // A missing key or a wrong type in any get call throws JSONException and jumps to the
        // catch at the end. Each value is applied right after it is read, with no rollback, so the
        // order of the reads decides how much of a failed load is kept.
        try {
            // The three pro_ keys are read first, so if pro_current_version_code is absent,
            // nothing at all is saved.
            if ("pro".equals("pro")) {
                int versioncode =
                        response.getInt("pro_current_version_code");
                // apply() updates the in-memory preferences at once and writes the file later, so
                // readers in the same process see the value right away.
                PreferenceManager.getDefaultSharedPreferences(
                        responseListener.activity)
                        .edit()
                        .putInt("pro_versioncode", versioncode)
                        .apply();

                String msg =
                        response.getString("pro_upgrade_available_msg");
                PreferenceManager.getDefaultSharedPreferences(
                        responseListener.activity)
                        .edit()
                        .putString("pro_version_upgrade_msg", msg)
                        .apply();

                String price =
                        response.getString("pro_price_usd");
                PreferenceManager.getDefaultSharedPreferences(
                        responseListener.activity)
                        .edit()
                        .putString("pro_price_usd", price)
                        .apply();
            }

            // Both timeouts are stored exactly as received, with no range check, so zero or
            // negative values pass through.
            int timeoutInSeconds =
                    response.getInt("connection_timeout");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putInt("connection_timeout", timeoutInSeconds)
                    .apply();

            int readtimeoutInSeconds =
                    response.getInt("read_timeout");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putInt("read_timeout", readtimeoutInSeconds)
                    .apply();

            //experimental endpoint, stored as the search endpoint
            String experimentalEndpoint =
                    response.getString("experimental_endpoint");
            // The value of experimental_endpoint is saved under search_endpoint, so code that
            // reads search_endpoint gets whatever the config puts in this field.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("search_endpoint", experimentalEndpoint)
                    .apply();

            //get engines (providers) array
            JSONArray enginesArray = response.getJSONArray("providers"); //save engines
            // The raw providers array is kept as text in preferences, in addition to the rows
            // written to the database below.
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("providers_json", enginesArray.toString())
                    .apply();

            // The table is emptied before the loop so that, when the delete works, only the
            // providers from this config remain.
            ProviderRepository providerRepository = ProviderRepository.getInstance(responseListener
                    .activity);
            //get rid of old engines (providers)
            try {
                providerRepository.getWritableDatabase().delete(
                                providerRepository.tableName,
                                null,
                                null
                        );
            } catch (Exception e) {
                // A failed delete is only logged and the loop still runs, so the new provider rows
                // are added next to any old ones that remain.
                e.printStackTrace();
            }

            //add new engines to database
            for (int i = 0; i < enginesArray.length(); i++) {
                // getJSONObject throws if an element is not an object. The load then ends with
                // only the providers before it stored, after the old ones were already deleted.
                JSONObject json_prov = enginesArray.getJSONObject(i);
                SearchEngine searchEngine = SearchEngine
                        .fromJson(json_prov);

                //save each engine to database
                providerRepository.addProvider(searchEngine);
            }

            //endpoint_p_7_token
            String endpoint_p_7_tkn = response.optString("rbg_token_endpoint");
            // optString does not throw for a missing key, so this field and ad_mediator_mrect are
            // the only optional ones in the whole config.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("endpoint_p_7_tkn", endpoint_p_7_tkn)
                    .apply();

            //api_key
            String apiKey = response.getString("api_key");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("api_key", apiKey)
                    .apply();

            //concurrent providers categories
            String concurrentProvidersCategories = response.getString(
                    "concurrent_provider_categories");
            // The category and sort values are stored as the unparsed strings from the config.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("concurrent_categories", concurrentProvidersCategories)
                    .apply();

            //concurrent providers sorts
            String concurrentProvidersSorts = response.getString(
                    "concurrent_provider_sorts");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("concurrent_sorts", concurrentProvidersSorts)
                    .apply();

            //setting parameters for serving preferred providers
            boolean forcePreferredProviders =
                    response.getBoolean("force_preferred_providers");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putBoolean("force_preferred_providers", forcePreferredProviders)
                    .apply();

            //save preferred providers
            JSONArray preferredProvidersJsonArray = response
                    .getJSONArray("preferred_providers");
            // Preferred providers are kept as JSON text and are not checked against the provider
            // table built above.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener
                            .activity)
                    .edit()
                    .putString("preferred_providers", preferredProvidersJsonArray
                            .toString())
                    .apply();

            //torrent clients
            JSONArray torrentClientsJsonArray
                    = response.getJSONArray("torrent_clients");
            // The torrent client list is stored as JSON text under supported_torrent_clients, a
            // name that differs from the config key.
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("supported_torrent_clients", torrentClientsJsonArray
                            .toString())
                    .apply();

            //suggested torrent clients
            String suggestedTorrentClientPkg
                    = response.getString("suggested_torrent_client_pkg");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("key_sugg_torrent_client", suggestedTorrentClientPkg)
                    .apply();

            boolean rateEnabled =
                    response.getBoolean("app_rate_enable");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putBoolean("app_rate_enable", rateEnabled)
                    .apply();

            //ad_mediator_mrect
            String adMediatorMrect =
                    response.optString("ad_mediator_mrect");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("pref_ad_mediator_mrect", adMediatorMrect)
                    .apply();

            //ad_mediator_banner_detail
            String adMediatorBannerDetail =
                    response.getString("ad_mediator_banner_detail");
            // The ad_mediator_banner_detail string goes under key_detail_banner_enable, so the
            // stored key does not match the config name.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("key_detail_banner_enable",
                            adMediatorBannerDetail)
                    .apply();

            //splash_ad_enable
            boolean splashAdEnable =
                    response.getBoolean("splash_ad_enable");
            // These three ad flags and search_ad_every use keys taken from string resources.
            // Readers must look them up through the same resources, and editing those strings
            // moves where the values are stored.
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putBoolean
                            (responseListener.activity.getString(R.string
                                            .pref_key_splash_ad_enable),
                                    splashAdEnable)
                    .apply();

            //search_ad_enable_main
            boolean searchAdEnableMain =
                    response.getBoolean("search_ad_enable_main");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putBoolean(responseListener.activity
                                    .getString(R.string.pref_key_search_ad_enable_main),
                            searchAdEnableMain)
                    .apply();

            //search_ad_enable_detail
            boolean searchAdEnableDetail =
                    response.getBoolean("search_ad_enable_detail");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putBoolean(responseListener.activity
                                    .getString(R.string.pref_key_search_ad_enable_detail),
                            searchAdEnableDetail)
                    .apply();

            //search_ad_every
            final int searchAdEvery = response.getInt("search_ad_every");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putInt(responseListener.activity
                                    .getString(R.string.pref_key_show_search_ad_every),
                            searchAdEvery)
                    .apply();

            // The counters are stored without conversion: for example, a splash_ad_every of 3 is
            // saved as 3 under show_splash_ad_every.
            int splashAdEvery
                    = response.getInt("splash_ad_every");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putInt("show_splash_ad_every", splashAdEvery)
                    .apply();

            // The value of generic_ad_every is stored under pref_mopub_inter_generic_every, so
            // readers must use that name.
            int genericAdEvery = response.getInt("generic_ad_every");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putInt("pref_mopub_inter_generic_every", genericAdEvery)
                    .apply();

            String adMediator = response.getString("ad_mediator");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putString("pref_ad_mediator", adMediator)
                    .apply();

            String adMediatorBanner = response.getString("ad_mediator_banner");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putString("pref_ads_mediator_banner", adMediatorBanner)
                    .apply();

            String nativeAdMediator = response.getString("ad_native_mediator");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("key_native_ad_mediator", nativeAdMediator)
                    .apply();

            // All three epom values are required integers; a missing one ends the load before the
            // start dialog and the fetch time are stored.
            int refreshDuration = response.getInt("epom_banner_refresh_rate");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putInt("epom_banner_refresh_rate", refreshDuration)
                    .apply();

            int epomNativeFirstPosition
                    = response.getInt("epom_native_first_position");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putInt("epom_native_first_pos", epomNativeFirstPosition)
                    .apply();

            int epomNativeRepeatingEvery
                    = response.getInt("epom_native_repeating_every");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putInt("epom_native_repeat_rate", epomNativeRepeatingEvery)
                    .apply();

            //adincube_key
            String adincubeKey = response.getString("adincube_key");
            PreferenceManager.getDefaultSharedPreferences(
                    responseListener.activity)
                    .edit()
                    .putString("adincube_key", adincubeKey)
                    .apply();

            // The start dialog is stored as JSON text. getJSONObject throws if the field is not an
            // object, and that fails the whole load.
            JSONObject dialogJson = response.getJSONObject("start_dialog");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("start_dialog_json", dialogJson.toString())
                    .apply();

            //remember to cache time when config was last fetched
            long milliseconds = System.currentTimeMillis();
            // The fetch time is recorded before the remaining keys are read. If blocking_dialog or
            // any later key is missing, the time is still updated even though the callback reports
            // failure.
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putLong("last_fetch_config_time", milliseconds)
                    .apply();

            JSONObject blockingDialogJson = response.getJSONObject("blocking_dialog");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putString("key_blocking_dialog", blockingDialogJson.toString())
                    .apply();

            // The config name useAsyncTaskToLoadFromDatabase is stored under
            // key_use_asynctask_to_load_from_db.
            boolean asyncTaskLoadDb
                    = response.getBoolean("useAsyncTaskToLoadFromDatabase");
            PreferenceManager.getDefaultSharedPreferences(responseListener.activity)
                    .edit()
                    .putBoolean("key_use_asynctask_to_load_from_db", asyncTaskLoadDb)
                    .apply();

            //site info, email, policies url
            String email = response.getString("email");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putString
                            ("key_email_support", email)
                    .apply();

            String website = response.getString("site");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putString
                            ("key_website", website)
                    .apply();

            // The support and policy settings come last, so they are stored only if every earlier
            // read succeeded.
            boolean showPoliciesDialog =
                    response.getBoolean("c_show_policies_dialog_checkbox");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putBoolean("c_show_policies_dialog_checkbox", showPoliciesDialog)
                    .apply();

            String policiesUrl = response.getString("c_policies_url");
            PreferenceManager.getDefaultSharedPreferences(responseListener
                    .activity)
                    .edit()
                    .putString
                            ("c_policies_url", policiesUrl)
                    .apply();

            // Reached only when every required key was present with the right type.
            return true;
        } catch (Exception e) {
            // The exception is only printed; the caller learns of it only through onConfigFailed.
            e.printStackTrace();
        }
        return false;
    }
}
