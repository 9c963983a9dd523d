/*
 * Robolectric tests of MainActivity covering the action bar, the events list page in its WebView,
 * and the no-network exit. They also cover the options menu, the calSync setting as seen through
 * the bridge, and handleLoad, which downloads a page over HTTP and shows it. The start helper
 * grants calendar permissions first when asked, because without them the list is not loaded at
 * startup. Menu items are chosen by inflating the activity's options menu into a PopupMenu and
 * calling onOptionsItemSelected; the started intent is read from the shadow activity. Tests
 * involving other threads idle the main looper repeatedly so posted work runs.
 */
package com.drasanix.ninnaolumeinda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.TwoStatePreference;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.drasanix.ninnaolumeinda.interfaces.EventInterface;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import devicecalendar.CalendarProvider;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LIST_PAGE = "https://events-host.example/mrc/list.html";

    @Before
    public void deviceHasCalendarProvider() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /**
     * Permissions must be granted before setup, since the activity checks them while starting.
     */
    private static MainActivity start(boolean calendarAllowed) {
        if (calendarAllowed) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.EventsWebView));
    }

    private static EventInterface bridge(MainActivity activity) {
        return (EventInterface) web(activity).getJavascriptInterface("EventInterface");
    }

    /**
     * The PopupMenu only supplies an empty Menu to inflate into. The item must be reported as
     * handled, and the intent it started, or null, is returned.
     */
    private static Intent selectMenuItem(MainActivity activity, int id) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainScreenShowsTitleLoadsListAndSubscribes() {
        MainActivity activity = start(true);
        ActionBar bar = activity.getSupportActionBar();
        // Exact match, so the two leading spaces in the title are required.
        assertEquals("  Ninnaolumeinda", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        WebView webView = activity.findViewById(R.id.EventsWebView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(LIST_PAGE, web(activity).getLastLoadedUrl());
        assertTrue(bridge(activity).isNetworkAvailable());
        // Checked through the stub's in-process topic set.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("msr_events"));
    }

    @Test
    public void noNetworkToastsAndExitsThreeSecondsLater() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // No active network info is what the app treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Taken before launch, so the three-second delay is measured from the start of the
        // activity.
        long started = System.nanoTime();
        MainActivity activity = start(true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Internet Connection available."));
        assertFalse(bridge(activity).isNetworkAvailable());

        SecurityManager before = System.getSecurityManager();
        // System.exit is intercepted so the JVM keeps running: checkExit throws with the status,
        // and checkPermission lets everything else through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Polls for about 10 seconds (100 rounds of 100 ms), idling the main looper each round
            // so any work posted to it runs.
            for (int i = 0; i < 100; i++) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (SecurityException exited) {
                    // The exit must use status 0 and come no sooner than 3 s, which is
                    // 3_000_000_000 ns, after launch.
                    assertEquals("exit 0", exited.getMessage());
                    assertTrue(System.nanoTime() - started >= 3_000_000_000L);
                    return;
                }
                Thread.sleep(100);
            }
            fail("the app did not exit");
        } finally {
            // Restored even when the test fails, so later tests run without the interceptor.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void menuRefreshesAndOpensAboutPrivacyAndSettings() throws Exception {
        MainActivity activity = start(false);
        // Without calendar permission nothing loads at start, so the refresh item is what loads
        // the list here.
        assertNull(web(activity).getLastLoadedUrl());
        selectMenuItem(activity, R.id.action_id);
        assertEquals(LIST_PAGE, web(activity).getLastLoadedUrl());

        // About and privacy both open ExternalLinkActivity, passing the page address as
        // external_url inside the event extra.
        Intent about = selectMenuItem(activity, R.id.about_id);
        assertEquals(ExternalLinkActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("https://events-host.example/mrc/about.html",
                new JSONObject(about.getStringExtra("event")).getString("external_url"));
        Intent privacy = selectMenuItem(activity, R.id.privacy_id);
        assertEquals("https://events-host.example/mrc/privacy_policy.html",
                new JSONObject(privacy.getStringExtra("event")).getString("external_url"));
        assertEquals(UserSettingsActivity.class.getName(),
                selectMenuItem(activity, R.id.pref_id).getComponent().getClassName());
    }

    @Test
    public void autoSyncSettingAnswersBridgeAndRefreshesList() {
        MainActivity activity = start(false);
        Intent settings = selectMenuItem(activity, R.id.pref_id);
        // Before the setting is touched, calSync reads as off.
        assertFalse(bridge(activity).enableAutoSync());

        // The settings screen is built from the intent the menu produced, and checking the switch
        // stores calSync. start(false) loaded nothing, so the list url asserted below shows that
        // the change reached the main activity.
        UserSettingsActivity screen = Robolectric.buildActivity(UserSettingsActivity.class, settings).setup().get();
        ((TwoStatePreference) screen.findPreference("calSync")).setChecked(true);
        assertTrue(bridge(activity).enableAutoSync());
        assertEquals(LIST_PAGE, web(activity).getLastLoadedUrl());
    }

    @Test
    public void bridgeOpensDetailsAndExternalLinks() {
        MainActivity activity = start(true);
        // The JSON string is passed through unchanged as the event extra.
        bridge(activity).showDetails("{\"title\":\"Concert\"}");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsViewActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("{\"title\":\"Concert\"}", details.getStringExtra("event"));

        bridge(activity).showExternalLink("{\"external_url\":\"http://events-host.example/x.html\"}");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("{\"external_url\":\"http://events-host.example/x.html\"}", link.getStringExtra("event"));
    }

    /** Lets the download run on its background thread and its results reach the main thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 100 rounds of 50 ms, about 5 s, and the caller's assertions then
        // report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void handleLoadShowsDownloadedPage() throws Exception {
        // Port 0 lets the system choose a free port, read back when building the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.html", exchange -> {
            byte[] page = "<html>\n<body>Events</body>\n</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = start(true);
            activity.handleLoad("http://127.0.0.1:" + server.getAddress().getPort() + "/list.html");
            // about:blank is shown at once while the download runs in the background.
            assertEquals("about:blank", web(activity).getLastLoadedUrl());
            idleUntil(() -> web(activity).getLastLoadData() != null);
            // The result gains a newline after the last line: three newlines where the served page
            // had two.
            assertEquals("<html>\n<body>Events</body>\n</html>\n", web(activity).getLastLoadData().data);
            assertEquals("text/html", web(activity).getLastLoadData().mimeType);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void handleLoadToastsWhenDownloadFails() throws Exception {
        // Starting and then stopping the server yields a port with nothing listening, so the
        // download fails to connect.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        int port = server.getAddress().getPort();
        server.stop(0);
        MainActivity activity = start(true);
        activity.handleLoad("http://127.0.0.1:" + port + "/list.html");
        // A failed download gives two toasts, one for the download and one for the load, so the
        // wait is for both.
        idleUntil(() -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast("Failed to download html file"));
        assertTrue(ShadowToast.showedToast("Failed to load html file"));
        // Nothing is handed to the WebView on failure.
        assertNull(web(activity).getLastLoadData());
    }
}
