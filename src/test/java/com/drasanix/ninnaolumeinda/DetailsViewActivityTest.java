/*
 * Robolectric tests of DetailsViewActivity and ExternalLinkActivity. Both receive one event as a
 * JSON string in the event extra and show a WebView with id DetailsWebView. The open helper builds
 * either activity from such an intent. Tests then call the activity's menu and share methods or
 * the EventInterface bridge on its WebView, and check the intents or toasts that result.
 * Robolectric records started activities instead of launching them. checkActivities is switched on
 * where an intent must resolve to an installed activity, and otherwise startActivity fails.
 */
package com.drasanix.ninnaolumeinda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.webkit.WebView;

import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailsViewActivityTest {
    private static final String EVENT = "{\"title\":\"Concert\",\"start_time\":1767258000,\"venue\":\"Town Hall\","
            + "\"latitude\":6.9271,\"longitude\":79.8612}";
    /**
     * The expected directions link for EVENT writes its coordinates with six decimals, so 6.9271
     * becomes 6.927100.
     */
    private static final String MAPS_URL = "http://maps.google.com/maps?daddr=6.927100,79.861200";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Both activities read the event from the same extra, so one helper serves them.
     */
    private <T extends Activity> T open(Class<T> activityClass, String event) {
        Intent intent = new Intent(app, activityClass).putExtra("event", event);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static EventInterface bridge(Activity activity) {
        WebView webView = activity.findViewById(R.id.DetailsWebView);
        return (EventInterface) shadowOf(webView).getJavascriptInterface("EventInterface");
    }

    @Test
    public void detailsPageSharesEventAndGoesUp() {
        DetailsViewActivity activity = open(DetailsViewActivity.class, EVENT);
        WebView webView = activity.findViewById(R.id.DetailsWebView);
        // The details page comes from the fixed https host, not from the event JSON.
        assertEquals("https://events-host.example/mrc/details.html", shadowOf(webView).getLastLoadedUrl());

        // A bare MenuBuilder takes the place of the action bar menu so the share item's action
        // provider can be inspected.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.shareButton)) instanceof ShareActionProvider);
        Intent share = activity.sendMessage();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Concert", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The expected time is 1767258000 seconds times 1000 ms, formatted in the test JVM's
        // default locale and zone. startsWith leaves anything after the location line unchecked.
        String when = SimpleDateFormat.getDateTimeInstance().format(new Date(1767258000000L));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Event : Concert\r\nTime : " + when + "\r\nLocation : Town Hall\r\n"));

        // Up leads to MainActivity, and clickMenuItem returning true means the home item was
        // handled.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    }

    @Test
    public void navigateOpensMapsAtTheGivenLocationOrTheEvent() {
        DetailsViewActivity activity = open(DetailsViewActivity.class, EVENT);
        // A location passed to navigate overrides the event's own, so 7.2906 appears as 7.290600
        // in daddr.
        bridge(activity).navigate("{\"latitude\":7.2906,\"longitude\":80.6337}");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("http://maps.google.com/maps?daddr=7.290600,80.633700", maps.getDataString());

        // An empty argument falls back to the event's coordinates.
        bridge(activity).navigate("");
        assertEquals(MAPS_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void navigateWithoutMapsAppFallsBackThenToasts() {
        // With checkActivities on, a start succeeds only if some installed activity resolves the
        // intent.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.View";
        // The browser is registered for the plain view intent with no package. The maps-package
        // intent therefore finds nothing, and the fallback started next carries no package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MAPS_URL)), browser);
        DetailsViewActivity activity = open(DetailsViewActivity.class, EVENT);
        bridge(activity).navigate("");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertNull(fallback.getPackage());
        assertEquals(MAPS_URL, fallback.getDataString());

        // Once the browser is removed nothing can open the link, and navigate shows a toast
        // instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MAPS_URL)), "browser");
        bridge(activity).navigate("");
        assertEquals("Please install a maps application", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookCabFillsDeepLinkOrToastsWhenAppMissing() {
        DetailsViewActivity activity = open(DetailsViewActivity.class, EVENT);
        // The bridge replaces DROP_LAT, DROP_LONG and DROP_ADDRESS with the event's latitude,
        // longitude and venue, and the venue is percent-encoded, so Town Hall becomes Town%20Hall.
        bridge(activity).bookCab("cabapp://book?lat=DROP_LAT&lng=DROP_LONG&drop=DROP_ADDRESS");
        assertEquals("cabapp://book?lat=6.9271&lng=79.8612&drop=Town%20Hall",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Nothing resolves the cab deep link now, so the bridge toasts instead of starting an
        // activity.
        shadowOf(app).checkActivities(true);
        bridge(activity).bookCab("cabapp://book?lat=DROP_LAT&lng=DROP_LONG&drop=DROP_ADDRESS");
        assertEquals("CABAPP application not installed on device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalLinkLoadsUrlGivesItBackAndUpCloses() throws Exception {
        String link = "{\"external_url\":\"http://events-host.example/mrc/about.html\"}";
        ExternalLinkActivity activity = open(ExternalLinkActivity.class, link);
        WebView webView = activity.findViewById(R.id.DetailsWebView);
        assertEquals("http://events-host.example/mrc/about.html", shadowOf(webView).getLastLoadedUrl());
        // getCurrentEvent hands the extra's JSON back, so the page can read its own external_url.
        assertEquals("http://events-host.example/mrc/about.html",
                new JSONObject(bridge(activity).getCurrentEvent()).getString("external_url"));

        // Here up finishes the activity rather than navigating to a parent.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
