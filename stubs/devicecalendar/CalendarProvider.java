// Stand-in for the device's calendar provider: keeps calendars and events in SQLite tables
// with the columns the app writes and reads. Register it under CalendarContract.AUTHORITY
// (Robolectric.setupContentProvider); Calendars.CONTENT_URI and Events.CONTENT_URI are served.
package devicecalendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                        + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                        + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.CALENDAR_TIME_ZONE + " TEXT, "
                        + Calendars.SYNC_EVENTS + " INTEGER)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
                        + Events.TITLE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, " + Events.ACCESS_LEVEL + " INTEGER, " + Events.ORGANIZER + " TEXT, "
                        + Events.GUESTS_CAN_INVITE_OTHERS + " INTEGER, " + Events.CUSTOM_APP_URI + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a content uri: its first path segment, "calendars" or "events". */
    private static String table(Uri uri) {
        // Further segments, such as an appended row id, are ignored. A uri naming one row
        // therefore reaches the whole table, unlike the platform provider.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the platform provider, inserting a calendar needs no sync-adapter query parameter
        // here. A column not in the tables above makes insertOrThrow throw.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform provider reports MIME types for its uris.
        return null;
    }
}
