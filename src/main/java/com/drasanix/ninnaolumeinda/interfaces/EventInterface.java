/*
 * Bridge object handed to WebView.addJavascriptInterface: each annotated method becomes callable
 * from the page's JavaScript. Where needed, the string arguments are turned into org.json values,
 * and every call is forwarded to the EventCallback held in mContext. Text that fails to parse is
 * logged and forwarded as null, so callbacks must accept null arguments. The WebView calls these
 * methods on its own background thread, not the UI thread.
 */
package com.drasanix.ninnaolumeinda.interfaces;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Define interface index to the methods to be called from Javascrip of Webview
 */

public class EventInterface {
    /**
     * Receives every forwarded call; despite its name it is an EventCallback, not an Android
     * Context.
     */
    EventCallback mContext;
    private String tag = "EventInterface";

    /** Instantiate the interface and set the EventCallback  */
    public EventInterface(EventCallback c) {
        mContext = c;
    }

    /** Enable automatic sync */
    @android.webkit.JavascriptInterface
    public boolean enableAutoSync() {
        return mContext.enableAutoSync();
    }

    /** Add supplied event JSON into calendar */
    @android.webkit.JavascriptInterface
    public boolean addToCalendar(String eventObj) {
        JSONArray arr = null;
        try {
            // Wraps the single object in a one-element array so the callback takes the same shape
            // as batch calls: '{"title":"A"}' becomes [{"title":"A"}].
            arr = new JSONArray(Arrays.asList(new JSONObject(eventObj)));
        } catch(Exception ex) {
            Log.e(tag, ex.getMessage());
        }
        return mContext.addToCalendar(arr);
    }

    /** Delete the supplied event from calendar */
    @android.webkit.JavascriptInterface
    public boolean deleteFromCalendar(String eventObj) {
        JSONArray arr = null;
        try {
            // Same one-element wrapping as addToCalendar; on bad JSON the callback receives null.
            arr = new JSONArray(Arrays.asList(new JSONObject(eventObj)));
        } catch(Exception ex) {
            Log.e(tag, ex.getMessage());
        }
        return mContext.deleteFromCalendar(arr);
    }

    /** return available events in the ninnaolumeinda calendar */
    @android.webkit.JavascriptInterface
    public String getCalendarEvents() {
        return mContext.getCalendarEvents();
    }


    /** Add events to the calendar */
    @android.webkit.JavascriptInterface
    public void addCalendarEvents(String newEvents, String deleteEvents) {
        JSONArray newEventArr = null;
        JSONArray deleteEventArr = null;
        // Both strings are parsed in one try block. If newEvents is malformed, deleteEvents is
        // never parsed and both stay null. If only deleteEvents is malformed, newEventArr is kept
        // and deleteEventArr is null.
        try {
            newEventArr = new JSONArray(newEvents);
            deleteEventArr = new JSONArray(deleteEvents);
        } catch(Exception ex) {
            Log.e(tag, ex.getMessage());
        }
        mContext.addCalendarEvents(newEventArr, deleteEventArr);
    }

    /** Return the current event */
    @android.webkit.JavascriptInterface
    public String getCurrentEvent() {
        return mContext.getCurrentEvent();
    }

    /** Show details of the event */
    @android.webkit.JavascriptInterface
    public void showDetails(String eventObj) {
        mContext.showDetails(eventObj);
    }

    /** Show an external link */
    @android.webkit.JavascriptInterface
    public void showExternalLink(String urlObj) {
        mContext.showExternalLink(urlObj);
    }

    /** Navigate to a location */
    @android.webkit.JavascriptInterface
    public void navigate(String locationObj) {
        JSONObject dest = null;
        try {
            // A malformed location string reaches the callback as null.
            dest = new JSONObject(locationObj);
        } catch(Exception ex) {
            Log.e(tag, ex.getMessage());
        }
        mContext.navigate(dest);
    }

    /** Check whether the network is available */
    @android.webkit.JavascriptInterface
    public boolean isNetworkAvailable() {
        return mContext.isNetworkAvailable();
    }

    /** Book a cab for the event */
    @android.webkit.JavascriptInterface
    public void bookCab(String deepLink) {
        mContext.bookCab(deepLink);
    }

    /**
     * Passes the page the JSON string the callback builds; for NotificationView that string holds
     * the title and description that opened the activity.
     */
    @android.webkit.JavascriptInterface
    public String getNotificationMessageBody() {
        return mContext.getNotificationMessageBody();
    }
}
