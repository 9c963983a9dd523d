/*
 * Displays a page whose address comes from JSON in the launch intent, with the same JavaScript
 * bridge as the other screens. onCreate parses the "event" extra into the event field, sets up the
 * WebView with an EventInterface bound to this activity, and loads the payload's external_url.
 * Every later method reads that parsed object. Most bridge callbacks are inert here.
 */
package com.drasanix.ninnaolumeinda;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasanix.ninnaolumeinda.interfaces.EventCallback;
import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalLinkActivity extends AppCompatActivity implements EventCallback{
    private ShareActionProvider shareActionProvider;
    private WebView webView;
    private String tag = "ExternalLinkActivity";
    /**
     * Parsed launch payload. It stays null if parsing throws JSONException, and then the load at
     * the end of onCreate falls into its catch, leaving only a log line.
     */
    private JSONObject event = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            event = new JSONObject(intent.getStringExtra("event"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.notify_icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("  " + getResources().getString(R.string.app_name));
        setContentView(R.layout.activity_details);
        webView  = findViewById(R.id.DetailsWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // Registered before the load below so script on the first page can reach the bridge.
        webView.addJavascriptInterface(new EventInterface(this), "EventInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d(tag, message);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                     }
                                     @Override
                                     public void onReceivedError(WebView view, int errorCode,
                                                                 String description, String failingUrl) {
                                         Log.e(tag, description);
                                         view.loadUrl("about:blank");
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         return false;
                                     }
                                 }
        );
        // Only the external_url field chooses the page. A missing field or a null event is caught
        // and logged, and the view stays empty.
        try {
            webView.loadUrl(event.getString("external_url"));
        }catch (Exception e){
            Log.e(tag, e.getMessage());
        }
    }

    /**
     * Builds a plain-text share intent with subject from title and body from details. If a field
     * is missing, the exception is logged and the intent keeps only the extras added before the
     * failure.
     */
    public Intent sendMessage() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        try{
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, event.getString("title"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, event.getString("details"));
        }catch (Exception e){
            Log.e(tag, e.getMessage());
        }
        return sendIntent;
    }

    @Override
    public boolean addToCalendar(JSONArray events) {
        return false;
    }

    @Override
    public boolean deleteFromCalendar(JSONArray events) {
        return false;
    }

    @Override
    public String getCalendarEvents() {
        return null;
    }

    @Override
    public boolean enableAutoSync() {
        return false;
    }

    /**
     * The up arrow enabled in onCreate arrives as android.R.id.home and is handled as Back. Any
     * other item returns false, so it is not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void addCalendarEvents(JSONArray events, JSONArray deleteEvents) {

    }

    @Override
    public void showDetails(String event) {

    }

    /**
     * Opens a further instance of this activity, passing the JSON string on under "event" with
     * request code 3, as the other screens do.
     */
    @Override
    public void showExternalLink(String externalUrl) {
        Intent intent = new Intent(this, ExternalLinkActivity.class);
        intent.putExtra("event", externalUrl);
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public String getNotificationMessageBody() {
        return "{}";
    }

    @Override
    public void navigate(JSONObject dest) {

    }

    /**
     * Returns the parsed payload serialized again, so the page receives JSON text built from the
     * object rather than the original string.
     */
    @Override
    public String getCurrentEvent() {
        return event.toString();
    }

    @Override
    public void bookCab(String deep_link) {

    }

}
