/*
 * Launches external apps from search results: plain URL views, Custom Tabs, Play Store search and
 * detail pages, and a chooser limited to allowed torrent clients. The chooser queries the
 * activities that match a given intent and keeps only those whose package is on the allowed list
 * from PrefStore. That list falls back to the built-in package array here. All methods are static
 * and share no state apart from that array.
 */
package pr.adcda.bilbaora.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.ts.search.engine.R;

public final class TorrentIntents
{
    /**
     * Built-in allow-list of torrent client package names, used when no valid list is stored in
     * preferences; it is public and not final, so a reassignment or an element change affects
     * every later fallback.
     */
    public static String[] torrentClientPackages = {
            "com.utorrent.client",
            "hu.tagsoft.ttorrent.lite",
            "com.bittorrent.client",
            "com.delphicoder.flud",
            "com.mobilityflow.torrent",
            "com.oidapps.bittorrents",
            "com.akingi.torrent",
            "com.bittorrent.client.pro",
            "megabyte.dm",
            "com.bittorrent.android.btremote",
            "com.DroiDownloader",
            "com.brute.torrentolite",
            "com.mobilityflow.torrent",
            "com.Bittorrents_Downloader_2TS",
            "com.vuze.torrent.downloader",
            "com.Fast_Torrent_Downloader_2TS",
            "com.utorrent.web",
            "com.neogb.rtac",
            "com.delphicoder.flud.paid",
            "com.example.clientone",
            "com.example.clienttwo",
            "com.utorrent.client.pro",
            "com.pixeltech.ptorrent",
            "bitking.torrent.downloader",
            "com.teeonsoft.ztorrent",
            "nova.torrent.downloader",
            "com.epic.app.iTorrent",
            "com.mobilityflow.torrent.prof",
            "com.boxopus.app",
            "com.nopus.smarttorrent",
            "com.frostwire.android",
            "megabyte.tdm",
            "com.teeonsoft.ztorrentpro",
            "hu.tagsoft.ttorrent.pro",
            "com.example.clientthree",
            "hu.tagsoft.ttorrent.noads",
            "com.AndroidA.DroiDownloader",
            "org.itsasoftware.torrent.streaming",
            "hu.bute.daai.amorg.drtorrent",
            "vdd.tordw",
            "com.mobilityflow.tvp",
            "com.example.clientfour"
    };

    /**
     * If no app can handle the URL, ActivityNotFoundException propagates to the caller.
     */
    public static void openUrl(final String url, final Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void openCustomTab(final String url, final Activity activity) {
        final android.support.customtabs.CustomTabsIntent.Builder builder = new android.support.customtabs.CustomTabsIntent.Builder();
        final android.support.customtabs.CustomTabsIntent customTabsIntent = builder.build();
        final int themeColor = ThemeHelper.getThemeColor(activity);
        builder.setToolbarColor(themeColor);
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    public static void openPlayStoreSearch(final String name, final Context context) {
        final Uri uri = Uri.parse("market://search?q=" + Uri.encode(name));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.alert_playstore_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when no installed activity matches the intent or none of the matches is on the
     * allowed list. Otherwise the first allowed match becomes the chooser's target and the rest
     * are passed as initial intents.
     */
    public static Intent createTorrentChooser(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        final int listSize = resolveInfoList.size();

        if (listSize > 0) {
            final List<Intent> targetedShareIntents = new ArrayList<>();

            for (ResolveInfo info : resolveInfoList) {
                // Each candidate gets its own clone pinned to one package, so the chooser offers
                // that app directly instead of resolving the intent again.
                Intent targetedIntent = (Intent) intent.clone();
                targetedIntent.setPackage(info.activityInfo.packageName);

                final String[] allowed = PrefStore.getTorrentClients(context);
                for (int j = 0; j < allowed.length; j++) {
                    if (info.activityInfo.packageName.equals(allowed[j])) {
                        targetedShareIntents.add(targetedIntent);
                    }
                }
            }

            if (targetedShareIntents.size() > 0) {
                // Removing the first intent before building the extras keeps it from appearing
                // twice: allowed matches A, B and C give a chooser for A, with B and C as extras.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getString(R.string.select_torrent_client));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }

        return null;
    }

    public static void openPlayStoreDetails(Context context, String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Presence is tested by asking for the package info, and NameNotFoundException means the
     * package is not installed; GET_ACTIVITIES only widens what is fetched and does not change the
     * answer.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
    }
}
