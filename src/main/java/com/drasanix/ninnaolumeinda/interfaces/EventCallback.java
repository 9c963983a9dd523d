/*
 * Lists the host-side actions a WebView page can trigger through EventInterface. Implementers such
 * as NotificationView receive already-parsed JSON for calendar and navigation calls and return
 * strings or flags to the page.
 */
package com.drasanix.ninnaolumeinda.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface EventCallback {
    void showDetails(String eventObj);
    void navigate(JSONObject location);
    void showExternalLink(String urlObj);
    boolean isNetworkAvailable();
    void bookCab(String deepLink);
    boolean enableAutoSync();
    String getCalendarEvents();
    void addCalendarEvents(JSONArray newEvents, JSONArray deleteEvents);
    boolean addToCalendar(JSONArray eventsArr);
    boolean deleteFromCalendar(JSONArray eventsArr);
    String getCurrentEvent();
    String getNotificationMessageBody();
}
