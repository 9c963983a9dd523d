package com.drasanix.ninnaolumeinda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.drasanix.ninnaolumeinda.interfaces.EventInterface;

import devicecalendar.CalendarProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Order matters: the permission test compares this array element by element with what the
     * activity requested.
     */
    private static final String[] CALENDAR_PERMISSIONS =
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceHasCalendarProvider() {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.EventsWebView);
    }

    private static EventInterface bridge(MainActivity activity) {
        // Looks the bridge up by the name the page uses, so a different registered name would give
        // null here.
        return (EventInterface) shadowOf(webView(activity)).getJavascriptInterface("EventInterface");
    }

    /**
     * Counts matching rows straight from the provider, bypassing the bridge, so assertions check
     * what was really stored.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Builds one event as the page sends it. Start and end are fixed 7200 apart (1767258000 to
     * 1767265200), and content_uri ends in the title so listed events can be told apart. For an
     * add, nativeId is null, and JSONObject.put with null drops the native_id key.
     */
    private static String event(String title, String action, String nativeId) throws Exception {
        return new JSONObject().put("title", title).put("start_time", 1767258000L).put("end_time", 1767265200L)
                .put("venue", "Town Hall").put("description", "Songs").put("organizer", "Club")
                .put("content_uri", "http://events-host.example/mrc/" + title).put("action", action)
                .put("native_id", nativeId).toString();
    }

    @Test
    public void permissionIsAskedAndAllowCreatesCalendarOnceAndLoadsList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity must request code 100, and the result callback below is delivered with the
        // same code.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(CALENDAR_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is loaded until the permission is granted.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        // Robolectric does not answer the dialog, so the test grants on the shadow application and
        // then delivers the grant callback itself.
        activity.onRequestPermissionsResult(100, CALENDAR_PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("https://events-host.example/mrc/list.html", shadowOf(webView(activity)).getLastLoadedUrl());
        String byName = CalendarContract.Calendars.NAME + " = ?";
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, byName, "Ninnaolumeinda"));

        // A second launch, with access already granted, must reuse the existing calendar rather
        // than insert another, so the count stays 1.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, count(CalendarContract.Calendars.CONTENT_URI, byName, "Ninnaolumeinda"));
    }

    @Test
    public void denyingOrInterruptingPermissionRequestToasts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty result, as when the dialog is interrupted, is treated like a denial and gives
        // the same toast.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals("Application requires permission to access calendar", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, CALENDAR_PERMISSIONS,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Application requires permission to access calendar", ShadowToast.getTextOfLatestToast());
        // Neither outcome loads the list page.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void bridgeAddsListsUpdatesAndDeletesEvents() throws Exception {
        // Granted before the activity is built, so it starts with calendar access.
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        EventInterface bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(bridge.addToCalendar(event("concert", "add", null)));
        assertEquals("Added event to calendar", ShadowToast.getTextOfLatestToast());
        bridge.addToCalendar(event("play", "add", null));
        // put with a null value removes the venue key. Only two events are listed afterwards, so
        // an event without a venue does not show up in the list.
        bridge.addToCalendar(new JSONObject(event("talk", "add", null)).put("venue", null).toString());

        JSONArray listed = new JSONArray(bridge.getCalendarEvents());
        assertEquals(2, listed.length());
        // The first listed entry is the first event added, the concert.
        assertEquals("http://events-host.example/mrc/concert", listed.getJSONObject(0).getString("content_uri"));
        String concertId = listed.getJSONObject(0).getString("native_id");

        // An update action with the concert's native_id rewrites that row in place, so the same
        // _ID now carries the title opera.
        bridge.addToCalendar(event("opera", "update", concertId));
        String title = CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events._ID + " = ?";
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI, title, "opera", concertId));

        // Deletion needs only the native_id field.
        assertTrue(bridge.deleteFromCalendar(new JSONObject().put("native_id", concertId).toString()));
        assertEquals("Removed event from calendar", ShadowToast.getTextOfLatestToast());
        listed = new JSONArray(bridge.getCalendarEvents());
        assertEquals(1, listed.length());
        assertEquals("http://events-host.example/mrc/play", listed.getJSONObject(0).getString("content_uri"));
    }

    @Test
    public void bulkAddNeedsAutoSyncButDeletesAlways() throws Exception {
        shadowOf(app).grantPermissions(CALENDAR_PERMISSIONS);
        EventInterface bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge.addToCalendar(event("concert", "add", null));
        String concertId = new JSONArray(bridge.getCalendarEvents()).getJSONObject(0).getString("native_id");

        String deleteConcert = "[" + new JSONObject().put("native_id", concertId) + "]";
        // With calSync unset, the additions are skipped but the deletion still runs, so the list
        // ends up empty.
        bridge.addCalendarEvents("[" + event("play", "add", null) + "]", deleteConcert);
        assertEquals(0, new JSONArray(bridge.getCalendarEvents()).length());

        // commit writes synchronously, so the bridge sees the switch turned on at its next read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calSync", true).commit();
        // With the switch on, both events in the array are added; the deletion array is empty.
        bridge.addCalendarEvents("[" + event("play", "add", null) + "," + event("talk", "add", null) + "]", "[]");
        assertEquals(2, new JSONArray(bridge.getCalendarEvents()).length());
    }
}
