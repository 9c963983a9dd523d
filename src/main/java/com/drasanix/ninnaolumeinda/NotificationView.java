/*
 * Shows the text of a push notification inside a web page. onCreate reads the title and
 * description from the launching Intent's extras, sets up the WebView and loads a fixed remote
 * page. It then registers itself with that page's JavaScript as an EventCallback, through an
 * EventInterface bridge. Of the callback methods, only getNotificationMessageBody gives data back:
 * it packs the two stored extras into a JSON string. The other callback methods have no effect
 * here.
 */
package com.drasanix.ninnaolumeinda;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasanix.ninnaolumeinda.interfaces.EventCallback;
import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationView extends AppCompatActivity implements EventCallback {

    private WebView webView;
    /**
     * Log tag shared by the console forwarder, the error handler and getNotificationMessageBody.
     */
    private String tag = "NotificationView";
    /**
     * Both message fields are filled once in onCreate and read later by
     * getNotificationMessageBody; each is null when its extra was not supplied.
     */
    private String mMessageTitle;
    private String mMessageDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // These keys must match the extras that EventsFirebaseMessagingService puts on the Intent
        // it wraps in the notification.
        mMessageTitle = intent.getStringExtra("message_title");
        mMessageDesc = intent.getStringExtra("message_description");

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Notification");

        setContentView(R.layout.activity_notification);


        // JavaScript is enabled next because the page reaches this activity only through the
        // EventInterface bridge registered further down.
        webView = findViewById(R.id.ExternalWebView);

        //Disable caching for the WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE, every refreshPage call fetches the page from the network instead of
        // serving a stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The two file-URL access setters exist only from API 16, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        }

        //Register a new JavaScript interface called EventInterface
        webView.addJavascriptInterface(new EventInterface(this), "EventInterface");
        // Forwards the page's console output to logcat at debug level; the line number and source
        // are dropped.
        webView.setWebChromeClient(new WebChromeClient () {
            public void onConsoleMessage(String message, int lineNumber, String sourceID){
                Log.d(tag, message);
            }
        });

        // On a load error, the description is logged and the view is switched to about:blank, so
        // the WebView's built-in error page is not left showing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(tag, description);
                view.loadUrl("about:blank");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // don't override URL, let android load all urls as usual
                return false;
            }
        });

        // Loading comes last because an object added with addJavascriptInterface is visible only
        // to pages loaded after it was added.
        refreshPage();

    }


    /**
     * Always reloads the same address; nothing in the page state is kept between calls.
     */
    public void refreshPage() {
        webView.loadUrl("https://events-host.example/mrc/notify.html");
    }

    /**
     * The EventCallback members from here down to getCurrentEvent have no effect in this activity.
     * The void ones ignore their arguments, the boolean ones return false and the String ones
     * return null.
     */
    @Override
    public void showDetails(String data) {
    }

    @Override
    public void navigate(JSONObject locationObj) {
    }

    @Override
    public void showExternalLink(String url) {
    }

    @Override
    public boolean isNetworkAvailable() {
        return false;
    }

    @Override
    public void bookCab(String deepLink) {
    }

    @Override
    public boolean enableAutoSync() {
        return false;
    }

    @Override
    public void addCalendarEvents(JSONArray eventArr, JSONArray deleteEvents) {
    }

    @Override
    public String getCalendarEvents() {
        return null;
    }


    @Override
    public boolean addToCalendar(JSONArray eventArr) {
        return false;
    }

    @Override
    public boolean deleteFromCalendar(JSONArray eventArr) {
        return false;
    }

    @Override
    public String getCurrentEvent() {
        return null;
    }

    /**
     * Builds the JSON the page reads, for example {"title":"Hi","description":"Body"}.
     * JSONObject.put with a null value removes the key, so a missing extra simply leaves that key
     * out, and with no extras the result is {}. If put throws, "{}" is returned instead.
     */
    @Override
    public String getNotificationMessageBody() {
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("title", this.mMessageTitle);
            messageObj.put("description", this.mMessageDesc);
        } catch (JSONException ex) {
            Log.e(tag, "exception received while building push message " +ex);
            return "{}";
        }
        return messageObj.toString();
    }
}
