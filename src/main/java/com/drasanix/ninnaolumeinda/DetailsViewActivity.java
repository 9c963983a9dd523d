/*
 * Shows one event's details page in a WebView and serves as the native side of that page's
 * JavaScript bridge. onCreate stores the JSON event string from the launching intent, configures
 * the WebView and registers an EventInterface bound to this activity. Page script then calls
 * navigate, bookCab, getCurrentEvent and showExternalLink, and each of these parses the same
 * stored string again. The share menu item gets an intent built once by sendMessage. The calendar
 * callbacks do nothing here and only return failure values.
 */
package com.drasanix.ninnaolumeinda;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.drasanix.ninnaolumeinda.interfaces.EventCallback;
import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsViewActivity extends AppCompatActivity implements EventCallback{
    private ShareActionProvider shareActionProvider;
    private WebView webView;
    /**
     * Raw JSON text from the "event" extra, kept as a string. A malformed value therefore fails
     * separately in sendMessage, navigate and bookCab rather than in onCreate.
     */
    private String event;
    private String tag = "DetailsviewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = getIntent().getStringExtra("event");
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
        // The bridge is exposed to page script as EventInterface and must be added before loadUrl
        // below, so the first page load can reach it.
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
                                         // A load error replaces the view with a blank page, and
                                         // the description goes only to the log.
                                         view.loadUrl("about:blank");
                                     }

                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Returning false lets the WebView follow every link
                                         // itself, so navigation stays inside this view.
                                         return false;
                                     }
                                 }
        );
        webView.loadUrl("https://events-host.example/mrc/details.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate(R.menu.activity_menu, menu);
        MenuItem item = menu.findItem(R.id.shareButton);
        // The share provider comes from the shareButton item in activity_menu. Its intent is set
        // only once here, so the shared text reflects the event as it was when the menu was
        // created.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        shareActionProvider.setShareIntent(sendMessage());
        return true;
    }

    /**
     * Builds a plain-text ACTION_SEND intent with the title as subject and a body listing title,
     * start time, venue and a store link. start_time is read as a long in seconds and scaled to
     * milliseconds, e.g. 90 becomes 90000, then formatted in the device's default date-time style.
     * If parsing or any field lookup throws, the exception is logged and the intent is returned
     * with no subject or text extras, since both are added only after the whole body is built.
     */
    public Intent sendMessage() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        try{
            JSONObject eventObject =new JSONObject(event);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(eventObject.getLong("start_time")*1000);
            java.text.DateFormat df = SimpleDateFormat.getDateTimeInstance();
            StringBuffer detailsBody = new StringBuffer().
                    append("Event : " + eventObject.getString("title") + "\r\n").
                    append("Time : "+df.format(startCalendar.getTime())+"\r\n").
                    append("Location : "+eventObject.getString("venue")+"\r\n");
            detailsBody.append("\r\nFor detailed program list please download Ninnaolumeinda app from Google play - ");
            detailsBody.append("http://play.google.com/store/apps/details?id=com.drasanix.ninnaolumeinda");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, eventObject.getString("title"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, detailsBody.toString());
        }catch (Exception e){
            Log.e(tag, e.getMessage());
        }
        return sendIntent;
    }

    /**
     * Calendar operations are inert on this screen, so page script calling them gets false, null
     * or no effect.
     */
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

    @Override
    public void addCalendarEvents(JSONArray events, JSONArray deleteEvents) {

    }

    @Override
    public void showDetails(String event) {

    }

    /**
     * Despite its parameter name, the string is passed on under "event" with request code 3.
     * ExternalLinkActivity parses it as JSON with an external_url field.
     */
    @Override
    public void showExternalLink(String externalUrl) {
        Intent intent = new Intent(this, ExternalLinkActivity.class);
        intent.putExtra("event", externalUrl);
        startActivityForResult(intent, 3);
    }

    /**
     * Always reports a connection, so page script on this screen never sees an offline state.
     */
    @Override
    public boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public String getNotificationMessageBody() {
        return "{}";
    }

    /**
     * Opens directions to dest's latitude and longitude. A null dest means the stored event is
     * used, and if that fails to parse the error is only logged. Locale.ENGLISH keeps the decimal
     * separator a dot, so 6.9 and 79.8 become daddr=6.900000,79.800000. The intent first targets
     * the maps package. If that fails it retries with the same URI and no package, and only then
     * asks the user to install a maps app. Missing coordinates fall to the outer catch.
     */
    @Override
    public void navigate(JSONObject dest) {
        if ( dest == null){
            try {
                dest = new JSONObject(event);
            } catch (Exception e) {
                try {
                    Log.e(tag, e.getMessage());
                    return;
                } catch (Exception ex) {
                    Log.e(tag, ex.getMessage());
                    Toast.makeText(this, "Failed to navigate", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        try {
            String destination = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f",
                    dest.getDouble("latitude"), dest.getDouble("longitude"));
            Intent mapapp = new Intent(Intent.ACTION_VIEW,Uri.parse(destination));
            mapapp.setPackage("com.google.android.apps.maps");
            try {
                startActivity(mapapp);
            }catch (ActivityNotFoundException e){
                try {
                    mapapp = new Intent(Intent.ACTION_VIEW,Uri.parse(destination));
                    startActivity(mapapp);
                }catch (ActivityNotFoundException ex){
                    Log.e(tag, ex.getMessage());
                    Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
            Toast.makeText(this, "Failed to navigate", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the stored string unchanged: the exact JSON from the launch intent, or null if the
     * extra was absent.
     */
    @Override
    public String getCurrentEvent() {
        return event;
    }

    @Override
    public void bookCab(String deep_link) {
        try{
            JSONObject eventObject = new JSONObject(event);
            deep_link = deep_link.replaceAll("DROP_LAT", Double.toString(eventObject.getDouble("latitude"))).
                    replaceAll("DROP_LONG", Double.toString(eventObject.getDouble("longitude"))).
                    replaceAll("DROP_ADDRESS", Uri.encode(eventObject.getString("venue")));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deep_link));
            startActivity(intent);
        }catch (ActivityNotFoundException e){
            Log.e(tag, e.getMessage());
            Toast.makeText(this, deep_link.split("://")[0].toUpperCase()+" application not installed on device", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
            Toast.makeText(this, "Failed to book cab", Toast.LENGTH_LONG).show();
        }
    }
}
