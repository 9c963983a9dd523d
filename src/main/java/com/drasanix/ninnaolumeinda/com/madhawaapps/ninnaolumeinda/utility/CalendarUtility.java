/*
 * Manages one local calendar account in the Android Calendar provider and the events the app keeps
 * in it. initCalendar finds the calendar for an account name, or creates it through the
 * sync-adapter URI, and caches its row id in the static calendar_id. The other methods then list,
 * insert, update and delete event rows against that id. Events are exchanged as JSON objects whose
 * "native_id" is the provider's event _ID. Every call needs calendar permission, and a missing
 * grant surfaces as SecurityException.
 */
package com.drasanix.ninnaolumeinda.com.madhawaapps.ninnaolumeinda.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarUtility {
    /**
     * Shared by all methods: 0 before initCalendar runs, -1 after a failed lookup, otherwise the
     * calendar's _ID. addOrUpdateCalendarEvents uses it as it stands, so initCalendar should run
     * first.
     */
    private static long calendar_id;
    private static String tag = "CalendarUtility";

    public CalendarUtility(){
    }

    /**
     * Returns the _ID of the first local calendar row whose account name matches, or -1 if none
     * does. The cursor is closed on both paths.
     */
    public static long getCalendarId(Context context, String accountName) throws SecurityException{
        String[] projection = new String[] {
                CalendarContract.Calendars._ID,
        };

        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " +
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";

        String[] selArgs =
                new String[] {accountName, CalendarContract.ACCOUNT_TYPE_LOCAL};
        Cursor cursor =
                context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                        projection,
                        selection,
                        selArgs,
                        null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            cursor.close();
            return id;
        }
        else{
            cursor.close();
            return -1;
        }

    }

    /**
     * Calling this more than once is harmless: an existing calendar is found and reused, so a
     * second one is never inserted for the same account.
     */
    public static void initCalendar(Context context, String accountName){
        calendar_id = getCalendarId(context, accountName);
        if (calendar_id != -1) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, "Ninnaolumeinda");
        values.put(
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                "Ninnaolumeinda");

        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.RED);
        values.put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "");
        values.put(
                CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                TimeZone.getDefault().getID());
        // SYNC_EVENTS set to 1 marks the calendar as synced, so its events are kept and shown.
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        // The provider accepts calendar inserts only from a sync adapter, so the URI carries
        // CALLER_IS_SYNCADAPTER=true together with the same account name and type as the values.
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_NAME,
                accountName);
        builder.appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL);
        builder.appendQueryParameter(
                CalendarContract.CALLER_IS_SYNCADAPTER,
                "true");

        // parseId reads the trailing number of the returned row URI; a URI ending in /calendars/7
        // stores 7.
        calendar_id = ContentUris.parseId(context.getContentResolver().insert(builder.build(), values));
    }

    /**
     * Returns one object per event row in the cached calendar, such as
     * [{"native_id":"12","content_uri":"…"}]. The id is a string because it is read with
     * getString. It re-queries the id only when calendar_id holds -1.
     */
    public static JSONArray readCalendarEvents(Context context, String accountName) throws SecurityException{
        if (calendar_id  == -1) {
            calendar_id = getCalendarId(context, accountName);
        }

        ContentResolver cr = context.getContentResolver();
        JSONArray eventArray = new JSONArray();

        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CUSTOM_APP_URI
        };
        // The numeric id is concatenated directly, giving a selection such as calendar_id=7.
        String selection = CalendarContract.Events.CALENDAR_ID + "=" + calendar_id;
        Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, projection, selection, null, null);
        cursor.moveToFirst();
        // Iterating up to getCount means an empty cursor runs zero times even though moveToFirst
        // returned false. A row whose put fails is skipped silently.
        for (int i = 0; i < cursor.getCount(); i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("native_id", cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID)));
                obj.put("content_uri", cursor.getString(cursor.getColumnIndex(CalendarContract.Events.CUSTOM_APP_URI)));
                eventArray.put(obj);
            } catch(Exception ex) {

            }
            cursor.moveToNext();
        }
        cursor.close();

        return eventArray;
    }

    /**
     * Each object needs start_time, end_time, title, venue, description, organizer, content_uri
     * and action, and updates also need native_id. A missing key throws inside the per-item try,
     * so only that event is skipped and the loop continues.
     */
    public static void addOrUpdateCalendarEvents(Context context, JSONArray eventArray) throws SecurityException{
        for (int i = 0; i < eventArray.length() ; i++) {
            try {
                JSONObject eventObj = eventArray.getJSONObject(i);

                ContentValues values = new ContentValues();
                // Incoming times are in seconds and the provider wants milliseconds: start_time
                // 3600 becomes DTSTART 3600000.
                values.put(CalendarContract.Events.DTSTART, eventObj.getLong("start_time") * 1000);
                values.put(CalendarContract.Events.DTEND, eventObj.getLong("end_time") * 1000);
                values.put(CalendarContract.Events.TITLE, eventObj.getString("title"));
                values.put(CalendarContract.Events.EVENT_LOCATION, eventObj.getString("venue"));
                values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                values.put(CalendarContract.Events.DESCRIPTION, eventObj.getString("description"));
                values.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
                values.put(CalendarContract.Events.ORGANIZER, eventObj.getString("organizer"));
                values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
                values.put(CalendarContract.Events.CUSTOM_APP_URI, eventObj.getString("content_uri"));

                // Only "add" and "update" act; any other action value builds the values and then
                // writes nothing.
                if (eventObj.getString("action").equals("add")) {
                    Uri addedUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                    Log.d(tag, addedUri.toString());
                } else if(eventObj.getString("action").equals("update")) {
                    // Updates match on the provider _ID passed as native_id, which is the value
                    // readCalendarEvents reports.
                    final String whereClause = CalendarContract.Events._ID + " =? ";
                    String[] singleSelectionArgs = new String[] {eventObj.getString("native_id")};
                    context.getContentResolver().update(CalendarContract.Events.CONTENT_URI, values, whereClause, singleSelectionArgs);
                }
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Deletes by event _ID alone, taken from each object's native_id; an item that fails to parse
     * is printed and skipped while the rest are still deleted.
     */
    public static void deleteCalendarEvents(Context context, JSONArray eventArray) throws SecurityException{
        for (int i = 0; i < eventArray.length() ; i++) {
            try {
                JSONObject singleEvent = eventArray.getJSONObject(i);
                final String whereClause = CalendarContract.Events._ID + " =? ";
                String[] singleSelectionArgs = new String[] {singleEvent.getString("native_id")};
                context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI, whereClause, singleSelectionArgs);
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

}
