package com.drasanix.ninnaolumeinda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.PopupMenu;

import devicecalendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the app as the launcher does, taps Allow on the calendar permission
 * request and prints what the screen shows. Run by the README's start command, not by the tests. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // The launch intent comes from the manifest, so the activity receives the same intent the
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Grants exactly what the activity asked for and replies GRANTED twice, matching the two
        // calendar permissions the request holds.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(100, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        WebView webView = activity.findViewById(R.id.EventsWebView);
        // The WebView serves only as an anchor so that a Menu can be had to inflate into.
        Menu menu = new PopupMenu(activity, webView).getMenu();
        activity.onCreateOptionsMenu(menu);
        System.out.println("Action bar: [" + activity.getSupportActionBar().getTitle() + "]");
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }
}
