/*
 * Shows the privacy policy and terms screen: a JSON response decides whether the EU or non-EU
 * policy page is loaded into a WebView, and a progress bar follows each page load. Acceptance is
 * gated by a checkbox only while PrefStore says the policies dialog should still be shown.
 * Accepting or declining writes the PrefStore accepted flag and the GdprPreferences status (1 or
 * 0), then reads that status back into AdManager.setUserConsent so all three agree. The
 * from_settings intent extra decides where the user goes afterwards.
 */
package pr.adcda.bilbaora.policy_additions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;

import net.ts.search.engine.R;

import org.json.JSONObject;

import pr.adcda.bilbaora.App;
import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.config.AdManager;
import pr.adcda.bilbaora.config.PrefStore;
import pr.adcda.bilbaora.config.ThemeHelper;

public class PoliciesActivity extends AppCompatActivity {
  private WebView webView;
  ProgressBar progressBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ThemeHelper.applyTheme(this);
    ThemeHelper.applyStatusBarColor(this);
    setContentView(R.layout.activity_policy);

    getSupportActionBar().setTitle(R.string.privacy_policy_and_terms_of_use);

    //Handling webview with policies
    webView = (WebView) findViewById(R.id.policyWebview);
    progressBar = (ProgressBar) findViewById(R.id.progressBarPolicy);
    progressBar.getIndeterminateDrawable().setColorFilter(ThemeHelper.getThemeColor(this), PorterDuff.Mode.SRC_IN);

    // Every outcome ends in a page load: a readable flag picks _EU.php or .php, an unreadable
    // response falls into the catch branch, and a request error goes to the second callback; both
    // failure paths load the EU page.
    JsonObjectRequest request = new JsonObjectRequest("http://adservice.google.com/getconfig/pubvendors", null, new Response.Listener() {
      @Override
      public void onResponse(Object response) {
        try {
          // Example: with a stored base URL X, true loads X_EU.php and false loads X.php;
          // getBoolean throws if the key is missing or not a boolean, which routes to the catch
          // branch.
          boolean in_eu = ((JSONObject) response).getBoolean("is_request_in_eea_or_unknown");
          webView.setWebChromeClient(new WebChromeClient());
          webView.setWebViewClient(new WebViewClient() {

            // Loading the URL here and returning true keeps followed links inside this WebView
            // rather than handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              view.loadUrl(url);
              return true;
            }

            // The spinner is hidden when a page finishes and shown again when one starts, so it
            // also covers links followed inside the WebView.
            public void onPageFinished(WebView view, String url) {
              progressBar.setVisibility(View.GONE);
              super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
              progressBar.setVisibility(View.VISIBLE);
              super.onPageStarted(view, url, favicon);
            }
          });
          //load with EU POLICY if its in EU
          webView.loadUrl(PrefStore.getPoliciesUrl(
                  getApplicationContext()) + (in_eu ? "_EU.php" : ".php"));
        } catch (Exception ex) {
          // Fallback when the response can't be read as expected: the WebView setup is the same,
          // but the EU page is loaded regardless of region.
          webView.setWebChromeClient(new WebChromeClient());
          webView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              view.loadUrl(url);
              return true;
            }

            public void onPageFinished(WebView view, String url) {
              progressBar.setVisibility(View.GONE);
              super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
              progressBar.setVisibility(View.VISIBLE);
              super.onPageStarted(view, url, favicon);
            }
          });
          webView.loadUrl(PrefStore.getPoliciesUrl(
                  getApplicationContext()) + "_EU.php");
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        // With no answer about the region, the EU page is shown as well.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
          }

          public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
          }

          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
          }
        });
        webView.loadUrl(PrefStore.getPoliciesUrl(
                getApplicationContext()) + "_EU.php");
      }
    });
    ((App) getApplication()).getRequestQueue().add(request);
    // Shown right away because the WebView client that hides it is only installed once one of the
    // callbacks runs.
    progressBar.setVisibility(View.VISIBLE);

    final ObservableWhenDisableButton acceptButton = (ObservableWhenDisableButton) findViewById(
        R.id.btnPolicyAccept);
    Button refuseButton = (Button) findViewById(R.id.btnPolicyRefuse);
    TextView acceptPoliciesTextView = (TextView) findViewById(R.id.textview);
    acceptPoliciesTextView.setVisibility(View.VISIBLE);
    acceptPoliciesTextView.setText(R.string.policy_dialog_text);
    CheckBox checkboxAcceptPolicies = (CheckBox) findViewById(R.id.checkboxAcceptPolicies);
    // While the dialog is still pending, Accept starts disabled and follows the checkbox;
    // otherwise the checkbox is hidden and Accept is usable at once.
    if (PrefStore.shouldShowPoliciesDialog(this)) {
      checkboxAcceptPolicies.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          acceptButton.setEnabled(isChecked);
        }
      });

      acceptButton.setEnabled(false);
      checkboxAcceptPolicies.setVisibility(View.VISIBLE);
      CompoundButtonCompat.setButtonTintList(
          checkboxAcceptPolicies,
          ColorStateList.valueOf(ThemeHelper.getThemeColor(this)));
      checkboxAcceptPolicies.setText(R.string.accept_to_not_violate);
    } else {
      acceptButton.setEnabled(true);
      checkboxAcceptPolicies.setVisibility(View.GONE);
    }

    // Opened from settings with the dialog still pending, the box starts checked and Accept
    // enabled, so the user can confirm without ticking it again.
    if (getIntent().getBooleanExtra("from_settings", false)
        && PrefStore.shouldShowPoliciesDialog(this)) {
      checkboxAcceptPolicies.setChecked(true);
      acceptButton.setEnabled(true);
    }

    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The status is written before it is read back for AdManager; apply() updates the
        // in-memory preferences at once, so the read returns the 1 just stored.
        PrefStore.setPoliciesDialogAccepted(getApplicationContext(), true);
        GdprPreferences.setGdprStatus(getApplicationContext(), 1);
        AdManager.setUserConsent(getApplicationContext(),
                GdprPreferences.getGdprStatus(getApplicationContext()));
        // Only the first-run flow continues to MainActivity; when opened from settings the
        // activity just finishes.
        if (!getIntent().getBooleanExtra("from_settings", false)) {
          Intent intent = new Intent(PoliciesActivity.this, MainActivity.class);
          startActivity(intent);
        }
        finish();
      }
    });
    acceptButton.setOnClickWhenEnabledListener(
        new ObservableWhenDisableButton.ClickWhenEnabledListener() {
        });
    refuseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Of the two DialogInterface handlers attached here, the first has an empty body, so
        // choosing it leaves the user on this screen; only the second records the refusal.
        new AlertDialog.Builder(
            PoliciesActivity.this,
            ThemeHelper.getAlertDialogStyle(PoliciesActivity.this))
            .setMessage(R.string.you_must_accept_termsofuse)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Mirrors the accept path with false and status 0, again read back before it is
                // passed to AdManager.
                PrefStore.setPoliciesDialogAccepted(getApplicationContext(), false);
                GdprPreferences.setGdprStatus(getApplicationContext(), 0);
                AdManager.setUserConsent(getApplicationContext(),
                        GdprPreferences.getGdprStatus(getApplicationContext()));
                // From settings, QuitActivity is started with NEW_TASK and CLEAR_TASK, which
                // clears the existing task, and QuitActivity finishes itself at once; on first run
                // only this screen is finished.
                if (getIntent().getBooleanExtra("from_settings", false)) {
                  //we add some flags
                  Intent intent = new Intent(PoliciesActivity.this, QuitActivity.class);
                  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  startActivity(intent);
                }
                finish();
              }
            })
            .show();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the screen without recording any choice.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
