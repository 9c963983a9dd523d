/*
 * Robolectric tests of EventsFirebaseMessagingService and NotificationView. A push message becomes
 * a notification with id 1 on the msr_events channel. Tapping it opens NotificationView with the
 * message's title and description as extras, and that activity's bridge hands them back as JSON.
 * The deliverAndTap helper plays the push host by calling onMessageReceived directly on a service
 * built by Robolectric. It then fires the notification's content intent and returns the activity
 * that was started. Both a data payload and a notification payload are tried, and a message with
 * neither must post nothing.
 */
package com.drasanix.ninnaolumeinda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.drasanix.ninnaolumeinda.com.drasanix.service.FirebaseMessagingService.EventsFirebaseMessagingService;
import com.drasanix.ninnaolumeinda.interfaces.EventInterface;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers a message as the push host does and taps the notification it shows. */
    private Intent deliverAndTap(RemoteMessage message) throws Exception {
        Robolectric.setupService(EventsFirebaseMessagingService.class).onMessageReceived(message);
        // The notification is looked up by id 1, the id the service is expected to use.
        Notification notification = notifications.getNotification(1);
        assertEquals("msr_events", notification.getChannelId());
        // Sending the PendingIntent makes Robolectric record the activity start on the
        // application, which the next line reads back.
        notification.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void dataMessageNotifiesAndTapOpensNotificationView() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", "New concert");
        data.put("description", "Saturday at the Town Hall");
        // With no notification payload, title and description come from the data map.
        Intent tapped = deliverAndTap(new RemoteMessage("events", data, null));

        Notification notification = notifications.getNotification(1);
        assertEquals("New concert", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Saturday at the Town Hall", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel itself must have been created, not only named on the notification.
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("msr_events"));
        assertEquals(NotificationView.class.getName(), tapped.getComponent().getClassName());
        assertEquals("New concert", tapped.getStringExtra("message_title"));
        assertEquals("Saturday at the Town Hall", tapped.getStringExtra("message_description"));
    }

    @Test
    public void notificationViewLoadsNotifyPageAndGivesMessageBody() throws Exception {
        // Here the notification payload fills the same fields, and its body arrives as
        // description.
        Intent tapped = deliverAndTap(new RemoteMessage("events", Collections.<String, String>emptyMap(),
                new RemoteMessage.Notification("Venue changed", "Now at the Park")));
        NotificationView activity = Robolectric.buildActivity(NotificationView.class, tapped).setup().get();
        WebView webView = activity.findViewById(R.id.ExternalWebView);
        // NotificationView's WebView has id ExternalWebView, unlike the details screens.
        assertEquals("https://events-host.example/mrc/notify.html", shadowOf(webView).getLastLoadedUrl());

        EventInterface bridge = (EventInterface) shadowOf(webView).getJavascriptInterface("EventInterface");
        JSONObject body = new JSONObject(bridge.getNotificationMessageBody());
        assertEquals("Venue changed", body.getString("title"));
        assertEquals("Now at the Park", body.getString("description"));
    }

    @Test
    public void messageWithNeitherPayloadShowsNothing() {
        Robolectric.setupService(EventsFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("events", Collections.<String, String>emptyMap(), null));
        // With neither payload, no notification is posted at all.
        assertEquals(0, notifications.size());
    }
}
