/*
 * Lists the items of one RSS feed whose URL and title arrive as intent extras. A FeedLoader
 * produces the items and onFeedsFetched builds an adapter that shows each title in bold with its
 * formatted publish date below. Taps open the item link, preferring a custom tab, and long presses
 * open an ItemActionDialog whose actions come back to this activity's onOpen, onShare and
 * onCopyLink. Each creation also raises a stored counter used to pace interstitial ads.
 */
package pr.adcda.bilbaora.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.ArrayList;
import java.util.Calendar;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.config.AdManager;
import pr.adcda.bilbaora.config.ClipboardUtil;
import pr.adcda.bilbaora.config.DateFormatter;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ThemeHelper;
import pr.adcda.bilbaora.config.TorrentIntents;
import pr.adcda.bilbaora.rss.feed.FeedItem;

public class RssListActivity extends android.support.v7.app.AppCompatActivity implements FeedManager.FeedCallback, ItemActionDialog.ItemActionListener {
  private String rssUrl;
  private String rssTitle;
  private ListView listView;
  /**
   * Replaced on each fetch and read by the adapter's getView, so row positions index the latest
   * result list.
   */
  ArrayList<FeedItem> items;
  private FeedManager feedManager;
  private ProgressBar progressBar;
  private ArrayAdapter adapter;
  private AdManager adHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeHelper.applyTheme(this);
    setContentView(R.layout.activity_rss_list);

    adHelper = new AdManager(this);
    // The check uses the count from before this visit's increment. Example: with an interval of 3
    // and a stored count of 6, 6 % 3 is 0 so the branch runs, and the count is then saved as 7.
    if (PrefStore.getRssDetailCount(this) %
        PreferenceManager.getDefaultSharedPreferences(this)
            .getInt("pref_mopub_inter_generic_every", 1) == 0) {
      AdManager helper = adHelper;
      if (!"pro".equals("pro") && PrefStore.getAdMediator(helper.activity).equals("adincube")) {
        StartAppAd.showAd(helper.activity);
      }
    }

    //Ads count for inter ads
    //saving rate for interstitial display
    int rssDetailCount = PrefStore.getRssDetailCount(this) +
        1;
    PreferenceManager.getDefaultSharedPreferences(this).edit().
        putInt("key_rss_detail_count",
            rssDetailCount).apply();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    rssUrl = getIntent().getStringExtra("rssUrl");
    rssTitle = getIntent().getStringExtra("rssTitle");
    getSupportActionBar().setTitle(rssTitle);
    listView = (ListView) findViewById(R.id.listViewRssList);
    progressBar = (ProgressBar) findViewById(R.id.progressBarRssList);
    feedManager = new FeedManager(this, this);

    // onCreateLoader builds a FeedLoader for rssUrl and onLoadFinished hands the loaded list to
    // onFeedsFetched; rssUrl is assigned above, before either can run.
    LoaderManager.getInstance(this).initLoader(7, null, new LoaderManager.LoaderCallbacks() {
      public android.support.v4.content.Loader<ArrayList<FeedItem>> onCreateLoader(int id, Bundle bundle) {
        return new FeedLoader(rssUrl, RssListActivity.this);
      }

      public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        ArrayList<FeedItem> items = (ArrayList<FeedItem>) data;
        onFeedsFetched(items, rssUrl);
      }
      public void onLoaderReset(android.support.v4.content.Loader loader) { }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is only set once a non-null result arrives, and a ListView without an
        // adapter has no rows, so no click can happen before then.
        FeedItem item = (FeedItem) adapter.getItem(position);
        onOpen(item);
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog receives the pressed item; this activity implements
        // ItemActionDialog.ItemActionListener to handle what the user picks.
        ItemActionDialog.newInstance((FeedItem) adapter.getItem(position)).show(getSupportFragmentManager(), "rss_result_action_dialog");
        return true;
      }
    });
  }

  @Override
  public void onFeedUpdated(ArrayList<FeedItem> feeds, String oldUrl,
      String rssUrl, String rssTitle) {

  }

  @Override
  public void onFeedsFetched(ArrayList<FeedItem> results, String rssUrl) {
    items = results;
    // Hidden whether or not results arrived; INVISIBLE keeps its layout space.
    progressBar.setVisibility(View.INVISIBLE);
    // A null list shows a no-results toast and leaves the list without an adapter; an empty
    // non-null list gets an adapter with no rows.
    if (results != null) {
      adapter = new ArrayAdapter<FeedItem>(
          RssListActivity.this, R.layout.simple_two_items_layout, R.id.text1, items) {
        public View getView(int position, View convertView, ViewGroup parent) {
          View view = convertView;
          // Rows are recycled: a non-null convertView is reused, and only its styles and texts are
          // reset.
          if (view == null) {
            LayoutInflater vi = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.simple_two_items_layout, null);
          }
          TextView textView1 = (TextView) view.findViewById(R.id.text1);
          textView1.setTextAppearance(RssListActivity.this,
              R.style.TextAppearance_AppCompat_Medium);
          textView1.setTypeface(null, Typeface.BOLD);
          TextView textView2 = (TextView) view.findViewById(R.id.text2);
          textView2.setTextAppearance(RssListActivity.this, R.style.TextAppearance_AppCompat_Small);
          textView1.setText(items.get(position).title);
          // Any exception while formatting, such as a null pubDate making setTime throw, blanks
          // the date line instead of failing the row.
          try {
            Calendar c = Calendar.getInstance();
            c.setTime(items.get(position).pubDate);
            textView2.setText(DateFormatter.format(c));
          } catch (Exception e) {
            Log.e("RSS_info", "PubDate is null");
            textView2.setText("");
          }
          return view;
        }
      };
      listView.setAdapter(adapter);
    } else {
      Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onOpen(FeedItem item) {
    // On Jelly Bean and later the link goes to openCustomTab first; if that throws, or on older
    // versions, it falls back to TorrentIntents.openUrl.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
      try {
        TorrentIntents.openCustomTab(item.link, this);
        return;
      } catch (Exception e) {
      }
    }
    TorrentIntents.openUrl(item.link, this);
  }

  @Override
  public void onShare(FeedItem item) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, item.link);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
  }

  @Override
  public void onCopyLink(FeedItem item) {
    // The toast appears only when ClipboardUtil reports success.
    if (ClipboardUtil.copyText(item.link, getApplicationContext())) {
      Toast.makeText(this, R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
