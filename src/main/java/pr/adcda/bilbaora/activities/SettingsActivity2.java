/*
 * Builds and drives the app's settings screen. The activity applies the saved theme, shows a
 * single preference fragment, reconnects a provider-picker dialog that survived recreation, and
 * reports Flurry page views and sessions. The fragment loads preferences from XML, then wires
 * click and change listeners that open dialogs for the theme, the default torrent client and the
 * search providers, or start other activities. It writes several choices into default shared
 * preferences or through ProviderSelection and ThemeHelper. The concurrent-search flag and the
 * provider preference's enabled look are kept in step: the provider entry looks disabled whenever
 * concurrent search is on.
 */
package pr.adcda.bilbaora.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.adapters.TorrentClientAdapter;
import pr.adcda.bilbaora.customs.DisabledAppearancePreference;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ProviderSelection;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.config.TorrentIntents;
import pr.adcda.bilbaora.dialog.ProviderDialogFragment;
import pr.adcda.bilbaora.data.ProviderRepository;
import pr.adcda.bilbaora.policy_additions.PoliciesActivity;

/**
 * Hosts SettingsFragment in the content area and keeps a reference to it so a restored provider
 * dialog can be pointed back at it.
 */
public class SettingsActivity2 extends BasePreferenceActivity {

    /**
     * Set in onCreate to the fragment just placed on screen; it is the target for the provider
     * dialog's result.
     */
    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that views created during setup use the
        // saved style.
        ThemeHelper.applyTheme(this);
        super.onCreate(bundle);
        FlurryAgent.onPageView();

        // The action bar can be absent depending on the theme, so the Up arrow is only enabled
        // when there is one.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A new fragment replaces whatever is in the content view on every onCreate, including
        // recreation after rotation.
        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // A provider dialog shown under the tag "ch_pr_df" can outlive a recreation; its target is
        // reset to the new fragment with request code 957 so its result still reaches
        // updateProviderSummary.
        final ProviderDialogFragment pdf = (ProviderDialogFragment) getFragmentManager().findFragmentByTag("ch_pr_df");
        if (pdf != null) pdf.setTargetFragment(fragment, 957);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the Up button is handled here; every other item falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Navigate up one
                // level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the plain PreferenceFragment and this activity's own settings fragment may be loaded.
     */
    @Override
    protected boolean isValidFragment(final String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName) || SettingsFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStartSession in onStart, so every Flurry session opened while visible is
        // closed when the screen stops.
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the Flurry session that onStop ends.
        FlurryAgent.onStartSession(this);
    }

    /**
     * Preference screen whose fields hold state shared across its dialogs and listeners: the list
     * of matching torrent clients, the index of the default one, the provider preference and the
     * theme picked in the theme dialog.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Installed apps that can open a magnet link and whose package name is also in PrefStore's
         * stored client list; rebuilt by loadTorrentClients.
         */
        ArrayList<ResolveInfo> torrentClients;
        /**
         * Position of the saved default client in torrentClients, or -1 when none has been found;
         * used to pre-select a row in the client dialog.
         */
        int defaultClientIndex = -1;
        /**
         * Provider entry whose appearance is turned off while concurrent search is on; clicks
         * still arrive so the user can be offered to switch back.
         */
        private DisabledAppearancePreference providerPreference;

        /**
         * Index 0 to 5 of the light theme picked in the theme dialog; the dark switch decides
         * whether 6 is added when saving.
         */
        int selectedTheme;

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 957 is the one given to ProviderDialogFragment as its target, so a
            // result with that code means the provider selection may have changed.
            switch (requestCode) {
                case 957:
                    updateProviderSummary();
                    break;
            }
        }

        /**
         * Joins the names of the selected providers with ", " and shows them as the provider
         * summary. Example: ids for engines named A and B give "A, B, " and the trim leaves "A,
         * B". With no selected ids the trim throws on a negative index, the catch prints it, and
         * the summary becomes the empty string.
         */
        private void updateProviderSummary() {
            String composedName = "";
            try {
                // The selected ids are fetched again on every pass, once for the bound and once
                // for the lookup.
                for (int i = 0; i < ProviderSelection.getSelectedProviderIds(getActivity()).length; i++)
                    composedName += ProviderRepository.getInstance(getActivity()).getEngine(ProviderSelection.getSelectedProviderIds(getActivity())[i]).name + ", ";
                // Drops the trailing ", " added after the last name.
                composedName = composedName.substring(0, composedName.length() - 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            providerPreference.setSummary(composedName);
        }

        /**
         * Rebuilds torrentClients and sets the default-client summary. The summary starts as
         * "none" and is replaced by the app label of the client whose package matches the saved
         * default; defaultClientIndex is only set on a match, so a stale value stays when no
         * client matches.
         */
        void loadTorrentClients() {
            torrentClients = new ArrayList<>();
            final Intent tempIntent = new Intent(Intent.ACTION_VIEW);
            tempIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A fixed sample magnet link is used only so the package manager can report which
            // activities handle the magnet scheme; MATCH_DEFAULT_ONLY keeps those that accept
            // CATEGORY_DEFAULT.
            tempIntent.setData(Uri.parse("magnet:?xt=urn:btih:cd45dbf7e17267362dab3adc76320038abc710b9"));
            // Get all apps that can open a magnet link
            List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(tempIntent, PackageManager.MATCH_DEFAULT_ONLY);
            final int n = apps.size();
            if (n > 0) {
                for (ResolveInfo info : apps) {
                    // An app is added once for each matching entry in the stored list, so the list
                    // follows the order the package manager returns; duplicates in the stored list
                    // would add it twice.
                    final String[] storedClients = PrefStore.getTorrentClients(getActivity());
                    for (int i = 0; i < storedClients.length; i++)
                        if (info.activityInfo.packageName.equals(storedClients[i]))
                            torrentClients.add(info);
                }
            }

            // Reset first so the summary reads "none" when no listed client is the saved default.
            findPreference("default_torrent_client_key").setSummary(R.string.none);
            for (int i = 0; i < torrentClients.size(); i++) {
                // The null check keeps equals from being called on a missing default; it is read
                // twice per pass.
                if (ProviderSelection.getDefaultTorrentClient(getActivity()) != null && ProviderSelection.getDefaultTorrentClient(getActivity()).equals(torrentClients.get(i).activityInfo.packageName)) {
                    defaultClientIndex = i;
                    findPreference("default_torrent_client_key").setSummary(torrentClients.get(i).loadLabel(getActivity().getPackageManager()));
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_general);

            // Clients must be loaded here, after the XML is inflated, because it writes the
            // summary of "default_torrent_client_key".
            loadTorrentClients();

            // The XML entry with this key must be a DisabledAppearancePreference or this cast
            // fails.
            providerPreference = (DisabledAppearancePreference)findPreference("torrent_search_provider2");

            findPreference("pref_choose_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));
                    final View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_theme, null);
                    // Six swatches, one per base theme; their order must match the first six
                    // entries of allThemeStyleIds and of the theme color arrays.
                    final int themeDrawables[] = new int[]{R.drawable.oval_theme1, R.drawable.oval_theme2, R.drawable.oval_theme3, R.drawable.oval_theme4, R.drawable.oval_theme5, R.drawable.oval_theme6};
                    // Twelve styles: the six light themes in swatch order, then the six dark ones
                    // in the same order, so index i and i+6 are the same color.
                    final int allThemeStyleIds[] = new int[]{R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme1Dark, R.style.AppTheme2Dark, R.style.AppTheme3Dark, R.style.AppTheme4Dark, R.style.AppTheme5Dark, R.style.AppTheme6Dark};
                    final int currentThemeStyleId = ThemeHelper.getThemeStyle(getActivity());

                    final SwitchCompat switchTheme;
                    final LinearLayout mainLayout = (LinearLayout) dialogLayout.findViewById(R.id.dialogThemeMainLayout);
                    switchTheme = (SwitchCompat) dialogLayout.findViewById(R.id.switchTheme);

                    mainLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Six swatch views are built in code and added to the dialog's horizontal
                    // layout, sized and spaced from dimension resources.
                    final ImageView[] views = new ImageView[6];
                    for (int i = 0; i < 6; i++) {
                        views[i] = new ImageView(getActivity());
                        final int margin = (int) getResources().getDimension(R.dimen.theme_circe_setting_margin);
                        views[i].setPadding(margin, margin, margin, margin);
                        final int size = (int) getResources().getDimension(R.dimen.theme_circe_setting_size);
                        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                        lp.gravity = Gravity.CENTER;
                        lp.setMargins(margin, margin, margin, margin);
                        views[i].setLayoutParams(lp);
                        views[i].setBackgroundResource(themeDrawables[i]);
                        final int finalI = i;
                        // Tapping a swatch puts a check mark on it, clears the other five and
                        // records its index in selectedTheme.
                        views[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < views.length; i++) {
                                    if (i == finalI) {
                                        views[i].setImageResource(R.drawable.ic_action_navigation_check);
                                        selectedTheme = i;
                                    } else
                                        views[i].setImageResource(0);
                                }
                            }
                        });
                        mainLayout.addView(views[i]);
                    }

                    // Finds the current style in the twelve-entry table; an unknown style leaves
                    // selectedTheme at 0. Example: AppTheme3Dark sits at index 8, which the step
                    // below turns into swatch 2 with the dark switch on.
                    selectedTheme = 0;
                    for (int i = 0; i < allThemeStyleIds.length; i++) {
                        if (allThemeStyleIds[i] == currentThemeStyleId) {
                            selectedTheme = i;
                        }
                    }
                    // Dark variants follow the six light ones
                    if (selectedTheme >= 6) {
                        selectedTheme -= 6;
                        switchTheme.setChecked(true);
                    } else {
                        switchTheme.setChecked(false);
                    }
                    // Marks the current swatch; later taps change both the check marks and
                    // selectedTheme.
                    views[selectedTheme].setImageResource(R.drawable.ic_action_navigation_check);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the style index, adding 6 back when the dark switch is on
                            // (swatch 2 with dark gives 8), plus the light and dark colors taken
                            // at the swatch index from the two color arrays.
                            ThemeHelper.saveThemePrefs(
                                    switchTheme.isChecked() ? selectedTheme + themeDrawables.length : selectedTheme,
                                    getResources().getIntArray(R.array.theme_colors)[selectedTheme],
                                    getResources().getIntArray(R.array.theme_colors_dark)[selectedTheme],
                                    getActivity());
                            // Clears the whole task and starts over from SplashActivity, so the
                            // open screens are dropped and the app runs again with the saved
                            // theme.
                            final Intent intent = new Intent(getActivity(), SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setCancelable(true);
                    builder.setView(dialogLayout);
                    builder.show();
                    // Returning false tells the framework the click was not consumed; the dialog
                    // is already shown.
                    return false;
                }
            });

            findPreference("default_torrent_client_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Without matching clients there is nothing to choose, so a toast is shown
                    // instead of the dialog.
                    if (torrentClients.size() == 0) {
                        Toast.makeText(getActivity(), R.string.no_torrent_clients_on_this_device, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    // Recomputes the default's position in case it changed since the list was
                    // loaded.
                    for (int i = 0; i < torrentClients.size(); i++)
                        if (ProviderSelection.getDefaultTorrentClient(getActivity()) != null && ProviderSelection.getDefaultTorrentClient(getActivity()).equals(torrentClients.get(i).activityInfo.packageName))
                            defaultClientIndex = i;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()));

                    final ListView listView = new ListView(getActivity());
                    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    // Uses the same torrentClients list the item clicks index into, so the row
                    // position maps directly to a client.
                    final TorrentClientAdapter adapter = new TorrentClientAdapter(getActivity(), R.layout.torrent_clients_list_item, torrentClients);
                    listView.setAdapter(adapter);
                    listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    builder.setTitle(R.string.choose_default_torrent_client);
                    // "Ask me every time" clears the saved default, reloads the list to reset the
                    // summary and sets the index back to -1 since loadTorrentClients leaves it
                    // unchanged on no match.
                    builder.setNegativeButton(R.string.no_default_client_ask_me_every_time, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProviderSelection.saveDefaultTorrentClient(null, getActivity());
                            loadTorrentClients();
                            defaultClientIndex = -1;
                        }
                    });
                    builder.setCancelable(true);
                    builder.setView(listView);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Selecting a row highlights it, saves that client's package as the default,
                    // reloads so the summary and index follow the new default, and closes the
                    // dialog.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            adapter.selectedPosition = i;
                            adapter.notifyDataSetChanged();
                            ProviderSelection.saveDefaultTorrentClient(torrentClients.get(i).activityInfo.packageName, getActivity());
                            loadTorrentClients();
                            dialog.dismiss();
                        }
                    });
                    // Set after show so the adapter highlights the saved default; -1 means no row
                    // is highlighted.
                    adapter.selectedPosition = defaultClientIndex;
                    return false;
                }
            });

            findPreference("concurrent_search").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Reads the stored value before the change, so false here means the user is
                    // turning concurrent search on.
                    final boolean isConcurrentSearchOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("concurrent_search", false);

                    // Turning it on first needs confirmation; cancelling writes nothing. On OK the
                    // new value is saved, the checkbox updated and the provider entry greyed out.
                    if (!isConcurrentSearchOn) {
                        new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()))
                                .setTitle(getString(R.string.concurrent_setting_title))
                                .setMessage(getString(R.string.concurrent_search_alert_message))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                .edit()
                                                .putBoolean("concurrent_search", (Boolean) newValue)
                                                .commit();
                                        ((CheckBoxPreference) findPreference("concurrent_search")).setChecked((Boolean) newValue);
                                        providerPreference.setAppearanceEnabled(!((Boolean) newValue).booleanValue());
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    } else {
                        // Turning it off is applied at once, and the provider entry regains its
                        // enabled look.
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("concurrent_search", (Boolean) newValue)
                                .commit();
                        ((CheckBoxPreference) findPreference("concurrent_search")).setChecked((Boolean) newValue);
                        providerPreference.setAppearanceEnabled(!((Boolean) newValue).booleanValue());
                    }
                    // Returning false stops the framework from storing the value itself; the code
                    // above has already written it, or will after confirmation.
                    return false;
                }
            });

            findPreference("rate_us").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final String appPackageName = getString(R.string.market_packagename);
                    // Tries the store app's market scheme first.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // When no app handles the market scheme, the same details page is opened
                        // on the web instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    return false;
                }
            });

            final PreferenceCategory otherPrefs = (PreferenceCategory) findPreference("other_prefs");
            // The contact entry is removed when no support email is configured; otherwise it opens
            // a mail chooser addressed to it.
            if (PrefStore.getSupportEmail(getActivity()).length() == 0)
                otherPrefs.removePreference(findPreference("contact_us"));
            else
                findPreference("contact_us").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", PrefStore.getSupportEmail(getActivity()), null));
                        startActivity(Intent.createChooser(intent, "Email"));
                        return false;
                    }
                });

            // The "more" entry is likewise removed when no website is configured.
            if (PrefStore.getWebsite(getActivity()).length() == 0)
                otherPrefs.removePreference(findPreference("more"));
            else
                findPreference("more").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        TorrentIntents.openUrl(PrefStore.getWebsite(getActivity()), getActivity());
                        return false;
                    }
                });

            findPreference("search_history").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), SearchHistoryActivity.class));
                    return false;
                }
            });

            findPreference("policy_and_terms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PoliciesActivity.class);
                    // Tells PoliciesActivity it was opened from settings.
                    intent.putExtra("from_settings", true);
                    startActivity(intent);
                    return false;
                }
            });

            // Sets the provider entry's look from the stored flag before any user action: disabled
            // look while concurrent search is on.
            providerPreference.setAppearanceEnabled(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("concurrent_search", false));
            updateProviderSummary();

            providerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // With the enabled look the provider dialog opens directly, targeting this
                    // fragment with code 957 so its result updates the summary.
                    if (providerPreference.isAppearanceEnabled()) {
                        final ProviderDialogFragment newFragment = ProviderDialogFragment.newInstance();
                        newFragment.setTargetFragment(SettingsFragment.this, 957);
                        newFragment.show(getFragmentManager(), "ch_pr_df");
                    } else {
                        // With the disabled look the user is asked to turn off concurrent search;
                        // on yes the flag and checkbox are cleared, the entry re-enabled, and the
                        // provider dialog shown as in the branch above.
                        new AlertDialog.Builder(getActivity(), ThemeHelper.getAlertDialogStyle(getActivity()))
                                .setMessage(getString(R.string.re_enable_single_provider_search_alert_msg))
                                .setNegativeButton(getString(android.R.string.no), null)
                                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                                .edit()
                                                .putBoolean("concurrent_search", false)
                                                .commit();
                                        ((CheckBoxPreference) findPreference("concurrent_search")).setChecked(false);
                                        providerPreference.setAppearanceEnabled(true);

                                        final ProviderDialogFragment newFragment = ProviderDialogFragment.newInstance();
                                        newFragment.setTargetFragment(SettingsFragment.this, 957);
                                        newFragment.show(getFragmentManager(), "ch_pr_df");
                                    }
                                })
                                .show();

                    }
                    return false;
                }
            });
        }
    }
}
