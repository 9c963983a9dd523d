/*
 * Main screen: a WebView showing the event list, backed by a JavaScript bridge that the page uses
 * to read and write the device calendar and open other screens. onCreate configures the view and
 * schedules a process exit if no network is found. It then registers EventInterface and either
 * requests calendar permissions or calls postInit, which sets up the calendar account and loads
 * the list page. The calSync preference controls whether addCalendarEvents adds events, and
 * changing it reloads the list. showDetails and showExternalLink hand JSON strings to the other
 * activities under the "event" extra.
 */
package com.drasanix.ninnaolumeinda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.drasanix.ninnaolumeinda.com.madhawaapps.ninnaolumeinda.utility.CalendarUtility;
import com.drasanix.ninnaolumeinda.com.madhawaapps.ninnaolumeinda.utility.NetworkstateCheck;
import com.drasanix.ninnaolumeinda.interfaces.EventCallback;
import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements EventCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the calendar permission
     * reply. Both places must use this constant.
     */
    private static final int PERMISSIONS_REQUEST_READ_WRITE_CALENDAR = 100;
    private WebView webView;
    private String tag= "MainActivity";
    /**
     * Account name passed to CalendarUtility both when setting up the calendar and when reading
     * events back, so the two calls refer to the same account.
     */
    private final String  account_name = "com.ninnaolumeinda";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.notify_icon);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle("  " + getResources().getString(R.string.app_name));
        setContentView(R.layout.activity_main);
        webView  = findViewById(R.id.EventsWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // With no network the user is warned and the process exits 3000 ms later. The setup below
        // still runs during that delay.
        if (! isNetworkAvailable()) {
            Toast.makeText(this,"No Internet Connection available. Please connect device to internet and restart the application. The application will soon exit !!" , Toast.LENGTH_LONG).show();
            TimerTask close = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread has no looper, so post to the main one
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    System.exit(0);
                                }
                            }
                    );
                }
            };
            Timer t = new Timer();
            t.schedule(close, 3000);
        }

        // Page script calls the EventCallback methods of this activity through this object,
        // registered under the name EventInterface.
        webView.addJavascriptInterface(new EventInterface(this), "EventInterface");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.d(tag, message);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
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
        // Permissions are requested only on API 23 or later and only when neither calendar
        // permission is granted. Otherwise postInit runs at once. On the request path the list
        // loads only after the reply reaches onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR}, PERMISSIONS_REQUEST_READ_WRITE_CALENDAR);
        } else {
            postInit();
        }
        try{
            // Subscribes to the msr_events messaging topic. A failure is only logged and does not
            // stop startup.
            FirebaseMessaging.getInstance().subscribeToTopic("msr_events");
        }catch (Exception e){
            Log.e(tag, e.getMessage());
        }
        // The listener is unregistered in onDestroy, so the preference store stops calling this
        // activity once it is destroyed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkstateCheck.isNetworkAvailable(this);
    }

    /**
     * Only the calSync key triggers a reload. It is posted to the UI thread because WebView calls
     * must run there.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ( key.equals("calSync")) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    refreshPage();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate(R.menu.action_bar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String externalUrl = "";
        switch (item.getItemId()) {
            // Refresh first blanks the view, with clearView before API 18 and about:blank from
            // then on, and then reloads the list page.
            case R.id.action_id:
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.clearView();
                } else {
                    webView.loadUrl("about:blank");
                }
                refreshPage();
                break;
            }
            case R.id.about_id:
            {
                // The about and privacy items wrap a fixed address in a JSON object with an
                // external_url field, the format ExternalLinkActivity parses. If building the JSON
                // threw, an empty string would be passed on.
                try {
                    externalUrl = new JSONObject().put("external_url","https://events-host.example/mrc/about.html").toString();
                } catch (Exception e) {
                }
                showExternalLink(externalUrl);
                break;
            }
            case R.id.privacy_id:
            {
                try {
                    externalUrl = new JSONObject().put("external_url","https://events-host.example/mrc/privacy_policy.html").toString();
                } catch (Exception e) {
                }
                showExternalLink(externalUrl);
                break;
            }
            case R.id.pref_id:
            {
                // The settings activity is started by class name with request code 1. Its calSync
                // changes reach this screen through onSharedPreferenceChanged rather than through
                // a result.
                Intent intent = new Intent();
                intent.setClassName(this, "com.drasanix.ninnaolumeinda.UserSettingsActivity");
                startActivityForResult(intent, 1);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_WRITE_CALENDAR: {
                // Both permissions must be granted, in the order requested, before postInit runs.
                // A denial or an empty result array only shows a toast, and the list stays
                // unloaded.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)){
                    postInit();
                } else {
                    Toast.makeText(this, "Application requires permission to access calendar", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    public void refreshPage(){
        webView.loadUrl("https://events-host.example/mrc/list.html");
    }

    /**
     * A calendar setup failure is logged and does not block loading, so the list still appears.
     */
    public void postInit(){
        try {
            CalendarUtility.initCalendar(this, account_name);
        }catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
        refreshPage();
    }

    @Override
    public void showDetails(String event) {
        // Forwards the event JSON from page script unchanged. DetailsViewActivity parses it again
        // for sharing, maps and cab links.
        Intent intent = new Intent(this, DetailsViewActivity.class);
        intent.putExtra("event", event);
        startActivityForResult(intent, 2);
    }

    @Override
    public void showExternalLink(String externalUrl) {
        Intent intent = new Intent(this, ExternalLinkActivity.class);
        intent.putExtra("event", externalUrl);
        startActivityForResult(intent, 3);
    }

    @Override
    public void navigate(JSONObject dest) {

    }

    @Override
    public void bookCab(String deep_link) {

    }


    /**
     * Blanks the view on the UI thread, then downloads url in a DownloadHTMLPage task. On API 11
     * and later the task runs on the thread pool executor, so it does not queue behind other
     * AsyncTasks.
     */
    public void handleLoad(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    webView.clearView();
                } else {
                    webView.loadUrl("about:blank");
                }
                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                    new DownloadHTMLPage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
                }else{
                    new DownloadHTMLPage().execute(url);
                }
            }
        });
    }

    @Override
    public boolean enableAutoSync(){
        // calSync defaults to false, so automatic sync stays off until the user enables it in
        // settings.
        return PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("calSync", false);
    }

    /**
     * Returns true only when CalendarUtility finishes without throwing. Any exception is logged
     * and reported as false.
     */
    @Override
    public boolean addToCalendar(JSONArray events) {
        try {
            CalendarUtility.addOrUpdateCalendarEvents(this, events);
            Toast.makeText(getApplicationContext(), "Added event to calendar", Toast.LENGTH_LONG).show();
            return true;
        }catch (Exception e){
            Log.e(tag, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean deleteFromCalendar(JSONArray events) {
        try {
            CalendarUtility.deleteCalendarEvents(this, events);
            Toast.makeText(getApplicationContext(), "Removed event from calendar", Toast.LENGTH_LONG).show();
            return true;
        }catch (Exception e){
            Log.e(tag, e.getMessage());
            return false;
        }
    }

    @Override
    public String getCalendarEvents() {
        // Reads the events stored under account_name and returns them as text for page script.
        return CalendarUtility.readCalendarEvents(this, account_name).toString();
    }

    /**
     * Additions depend on calSync but deletions always run, so events the page marks for removal
     * leave the calendar even when sync is off.
     */
    @Override
    public void addCalendarEvents(JSONArray events, JSONArray deleteEvents) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("calSync", false)) {
            CalendarUtility.addOrUpdateCalendarEvents(this, events);
        }
        CalendarUtility.deleteCalendarEvents(this, deleteEvents);
    }

    @Override
    public String getCurrentEvent() {
        return null;
    }

    @Override
    public String getNotificationMessageBody() {
        return "{}";
    }

    /**
     * Fetches a page as text off the UI thread and shows it in webView. Lines are rejoined with
     * "\n" whatever their original endings. On any failure the error is logged, a toast is posted
     * to the UI thread, and whatever was read so far is returned.
     */
    private class DownloadHTMLPage extends AsyncTask<String,Void,String> {
        URL url=null;
        @Override
        protected String doInBackground(String... params) {
            String line=null;
            String data= "";
            try{
                url = new URL(params[0]);
                URLConnection urlconnection = url.openConnection();
                BufferedReader br=new BufferedReader(new InputStreamReader(urlconnection.getInputStream()));
                while((line=br.readLine())!=null){
                    data+=line+"\n";
                }
                br.close();
            }catch(Exception e){
                Log.e(tag, e.getMessage());
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Failed to download html file",Toast.LENGTH_LONG).show();
                    }
                });
            }
            return data;

        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty result, such as a failed download that read nothing, shows a toast instead
            // of loading. Otherwise loadData renders the text as HTML with no base URL.
            if (s==null || s.length()<=0){
                Toast.makeText(getApplicationContext(),"Failed to load html file",Toast.LENGTH_LONG).show();
            }else {
                webView.loadData(s, "text/html", "UTF-8");
            }
        }
    }

}
