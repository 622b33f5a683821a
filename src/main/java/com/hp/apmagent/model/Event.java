/*
 * Stores device events as rows of the "events" table through a content provider. Each row holds a
 * type, a trigger, a state and a creation time. Static helpers create rows, query them, reset
 * their states and replace duplicates, while the instance methods insert, update or delete the row
 * whose id is held in the inherited mId. The CONTENT_PROJECTION order and the ColumnIndex
 * positions must stay in step, because restore and isExistInDatabase read cursor columns by
 * position. getEventResponse is separate from storage: it wraps an EventPayload in a signed JSON
 * envelope.
 */
package com.hp.apmagent.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.apmagent.controller.JobUtils;
import com.hp.apmagent.db.provider.LHContent;
import com.hp.apmagent.json.JsonParser;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;

import java.util.ArrayList;

public class Event extends LHContent {
    public static final String TAG = Event.class.getSimpleName();

    /**
     * Cursor positions that match the order of CONTENT_PROJECTION (0 for _ID, then type, trigger,
     * state, timestamp); reordering the projection without changing these makes restore put values
     * into the wrong fields.
     */
    private static final class ColumnIndex {
        private static final int _ID_COLUMN = 0;


        private static final int EVENT_TYPE = 1;


        private static final int EVENT_TRIGGER = 2;

        private static final int EVENT_STATE = 3;

        private static final int EVENT_CREATED_TIMESTAMP = 4;

    }

    public static final String TABLE_NAME = "events";

    private static final String CONTENT_PATH = TABLE_NAME;

    /**
     * Provider base URI plus "/events"; the constructors and restore put it in mBaseUri, and every
     * resolver call here uses it.
     */
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + CONTENT_PATH);

    /**
     * Values stored in the eventType column and matched by restoreEvents and pushEvent; pushEvent
     * handles APP_GOLD_LIST_STATE differently from all other types.
     */
    public static final class Type {
        public static final String APP_UTIL = "AppUtil";
        public static final String NETWORK_UTIL = "NetworkUtilization";
        public static final String CHANGE = "DeviceChangedEvent";
        public static final String LOCK_STATE = "DeviceAdminLockStateEvent";
        public static final String SECURITY = "DeviceSecurityEvent";
        public static final String UPDATE_DEVICE_LOCATION = "UpdateDeviceLocation";
        public static final String DEVICE_APP_UPDATED_EVENT = "device_app_updated_event";
        public static final String DEVICE_APP_REMOVED_EVENT = "device_app_removed_event";
        public static final String DEVICE_APP_EVENT = "device_app_event";
        public static final String BATTERY_EVENT = "battery_event";
        public static final String CUSTOMER_EVENT = "customer_event";
        public static final String MEMORY_EVENT = "memory_event";
        public static final String APP_GOLD_LIST_STATE = "apps-status";
        public static final String STORAGE_EVENT = "storage_event";
        public static final String SYSTEM_EVENT = "system_event";
        public static final String SOFTWARE_ANNOUNCE_CHANGE = "announce-inventory-changed";
    }

    public static final class TriggerType {
        public static final String UPDATE_DEVICE_LOCATION_HEARTBEAT = "trigger_update_location";
        public static final String SOFTWARE_INVENTORY_CHANGE = "trigger_inventory_change";
        public static final String APP_UTIL_COLLECTION = "trigger_app_utilization";
        public static final String NETWORK_UTILIZATION_COLLECTION = "send_network_utils";
        public static final String DEVICE_UNLOCKED = "trigger_device_unlocked";
        public static final String PROPERTY_CHANGE = "trigger_property_change";
        public static final String HEARTBEAT_ENTER_ANTITHEFT = "trigger_heartbeat_enter_antitheft";
        public static final String HEARTBEAT = "trigger_heartbeat";
        public static final String POLICY_VIOLATIONS = "trigger_policy_violation";
        public static final String SEND_DEVICEAPP_EVENT = "send_device_app_event";
        public static final String SEND_BATTERY_EVENT = "send_battery_event";
        public static final String SEND_CUSTOMER_EVENT = "send_customer_event";
        public static final String SEND_MEMORY_EVENT = "send_memory_event";
        public static final String SEND_STORAGE_EVENT = "send_storage_event";
        public static final String SEND_SYSTEM_EVENT = "send_system_event";
    }


    public static final class Severity {

        public static final String WARNING = "warning";

        public static final String CRITICAL = "critical";

        public static final String ERROR = "error";

        public static final String INFO = "info";
    }

    /**
     * NEW is the default state of every freshly built Event; ALL is never stored but is recognised
     * by restoreEvents (case-insensitively) as "no state filter"; pushEvent will not replace a row
     * in IN_PROGRESS.
     */
    public static final class Status {
        public static final String NEW = "new";
        public static final String IN_PROGRESS = "in_progress";
        public static final String FAILED = "failed";
        public static final String SUCCESS = "success";
        public static final String USER_ACTION_REQUIRED = "user_action_required";
        public static final String ALL = "all";
    }

    public static final class Columns {
        public static final String EVENT_TYPE = "eventType";
        public static final String EVENT_TRIGGER = "eventTriggerType";
        public static final String EVENT_STATE = "eventState";
        public static final String EVENT_CREATED_TIMESTAMP = "eventCreatedTs";
    }

    /**
     * Projection for querying the content provider.
     */
    public static final String[] CONTENT_PROJECTION = new String[]{
            BaseColumns._ID,
            Columns.EVENT_TYPE,
            Columns.EVENT_TRIGGER,
            Columns.EVENT_STATE,
            Columns.EVENT_CREATED_TIMESTAMP

    };

    private String mEventType;

    private String mEventTriggerType;

    private String mEventState;

    private String mEventTimeStamp;

    /**
     * Not written by toContentValues or read by restore, so it lives only on the in-memory object
     * and is never persisted with the row.
     */
    public EventPayload mEventPayload;

    /**
     * Presets the base URI and state NEW, so an Event filled in only through setters is saved as
     * new.
     */
    public Event() {
        mBaseUri = CONTENT_URI;
        mEventState = Status.NEW;
    }

    /**
     * Calls this() first so the base URI is set; the eventState argument then replaces the NEW
     * default, even when it is null.
     */
    public Event(String eventTriggerType, String eventTimeStamp, String eventState, String eventType) {
        this();
        mEventTriggerType = eventTriggerType;
        mEventTimeStamp = eventTimeStamp;
        mEventState = eventState;
        mEventType = eventType;
    }

    public String getEventType() {
        return mEventType;
    }

    public void setEventType(String eventType) {
        mEventType = eventType;
    }

    /**
     * Narrows the long row id to int; the -1 that isExistInDatabase sets when nothing matches
     * stays -1.
     */
    public int getEventId() {
        return (int) mId;
    }

    public void setEventId(int eventId) {
        mId = eventId;
    }

    public String getEventTriggerType() {
        return mEventTriggerType;
    }

    public void setEventTriggerType(String eventTriggerType) {
        mEventTriggerType = eventTriggerType;
    }

    public String getEventTimeStamp() {
        return mEventTimeStamp;
    }

    public void setEventTimeStamp(String eventTimeStamp) {
        mEventTimeStamp = eventTimeStamp;
    }

    public String getEventState() {
        return mEventState;
    }

    public void setEventState(String eventState) {
        mEventState = eventState;
    }

    /**
     * Public interface to create the event
     */
    public static void processEvent(Context context, String eventTriggerType, String eventType) {
        LogUtil.d(TAG, "Into processEvent() method ");

        // An empty or null trigger makes this a no-op; unlike pushEvent it does not look for
        // existing rows and does not poke JobUtils, so repeated calls add duplicate rows. The
        // timestamp is epoch milliseconds as a decimal string.
        if (!TextUtils.isEmpty(eventTriggerType)) {
            Event eventData;
            String event_created_timeStamp = String
                    .valueOf(System.currentTimeMillis());
            eventData = new Event(eventTriggerType, event_created_timeStamp, Event.Status.NEW, eventType);
            eventData.insertEvent(context);
        }
    }

    public Uri insertEvent(Context context) {
        LogUtil.d(TAG, "Inside insertEvent " + this.toString());
        // Hands persistence to the inherited save and returns the Uri it reports.
        return save(context);
    }

    /**
     * Matches the row by mId and rewrites all four data columns from toContentValues; returns the
     * number of rows the resolver updated, which is 0 when no row has that id.
     */
    public int updateEvent(Context context) {
        LogUtil.d(TAG, "Inside updateEvent " + this.toString());
        final String selection = BaseColumns._ID + " = ?";
        final String[] selectionArgs = new String[]{String.valueOf(mId)};
        return context.getContentResolver().update(CONTENT_URI, this.toContentValues(),
                selection, selectionArgs);
    }

    public int deleteEvent(Context context) {
        LogUtil.d(TAG, "Inside deleteEvent " + this.toString());
        final String selection = BaseColumns._ID + " = ?";
        final String[] selectionArgs = new String[]{String.valueOf(mId)};
        // Uses the inherited delete helper with the same id selection as updateEvent.
        int deletedItems = delete(context,
                CONTENT_URI, selection, selectionArgs);
        return deletedItems;
    }

    /**
     * Besides the boolean, this has a side effect: it sets mId to the id of the first row with the
     * same trigger and type, or to -1 when there is none. A following updateEvent or deleteEvent
     * then targets that row.
     */
    public boolean isExistInDatabase(Context context) {

        final String selection = Columns.EVENT_TRIGGER + " = ?" + " AND " + Columns.EVENT_TYPE + " = ?";

        final String args[] = new String[]{mEventTriggerType, mEventType};
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    selection, args, null);

            if (cursor != null && cursor.moveToFirst()) {
                mId = cursor.getLong(ColumnIndex._ID_COLUMN);
                return true;
            } else {
                mId = -1L;
                return false;
            }

        } catch (SQLException e) {
            // A failed query is rethrown unchecked; the finally block still closes the cursor.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Builds a WHERE clause from each non-empty filter, joined with AND, and embeds the values as
     * quoted literals instead of selection arguments, which is why escapeQuotes is needed. For
     * example, trigger "trigger_heartbeat", an empty type and state "new" give eventTriggerType ==
     * "trigger_heartbeat" AND eventState == "new". Passing an empty trigger, an empty type and
     * state "all" leaves no clause, so the query returns every row.
     */
    public static ArrayList<Event> restoreEvents(Context context, String eventTriggerType, String eventType, String state) {
        LogUtil.d(TAG, "Inside restoreEvents");

        boolean isAdded = false;
        StringBuilder selectionBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(eventTriggerType)) {
            selectionBuilder.append(Columns.EVENT_TRIGGER).append(" == ").append("\"" + escapeQuotes(eventTriggerType) + "\"");
            isAdded = true;
        }

        if (!TextUtils.isEmpty(eventType)) {
            if (isAdded) {
                selectionBuilder.append(" AND ");
            }
            selectionBuilder.append(Columns.EVENT_TYPE).append(" == ").append("\"" + escapeQuotes(eventType) + "\"");
            isAdded = true;
        }

        // A null state is not equal to ALL, so it adds a state clause whose value is the text
        // null, produced by escapeQuotes.
        if (!Event.Status.ALL.equalsIgnoreCase(state)) {
            if (isAdded) {
                selectionBuilder.append(" AND ");
            }
            selectionBuilder.append(Columns.EVENT_STATE).append(" == ").append("\"" + escapeQuotes(state) + "\"");

        }
        String selection = selectionBuilder.toString();
        if (TextUtils.isEmpty(selection)) {
            // A null selection, rather than an empty one, is what tells the resolver to apply no
            // WHERE clause.
            selection = null;
        }

        return getContentList(context, Event.class,
                CONTENT_PROJECTION, CONTENT_URI, selection, null);
    }

    // Doubles embedded quotes so a value can't break out of its quoted literal
    private static String escapeQuotes(String value) {
        // For example, ab"c becomes ab""c; String.valueOf turns a null value into the text null
        // instead of throwing.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    @Override
    public ContentValues toContentValues() {
        // _ID is left out, so updateEvent carries the id only in its selection and never rewrites
        // it.
        ContentValues values = new ContentValues();
        values.put(Columns.EVENT_TYPE,
                mEventType);
        values.put(Columns.EVENT_TRIGGER,
                mEventTriggerType);
        values.put(Columns.EVENT_STATE, mEventState);
        values.put(Columns.EVENT_CREATED_TIMESTAMP, mEventTimeStamp);

        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        // Assumes the cursor was opened with CONTENT_PROJECTION; the base URI is set again so a
        // restored object can be updated or deleted.
        mId = cursor.getLong(ColumnIndex._ID_COLUMN);
        mBaseUri = CONTENT_URI;
        mEventType = cursor.getString(ColumnIndex.EVENT_TYPE);
        mEventTriggerType = cursor.getString(ColumnIndex.EVENT_TRIGGER);
        mEventState = cursor.getString(ColumnIndex.EVENT_STATE);
        mEventTimeStamp = cursor.getString(ColumnIndex.EVENT_CREATED_TIMESTAMP);
    }

    /**
     * Sets every row whose state equals eventStateBeforeTxn back to NEW. For example, passing
     * IN_PROGRESS returns rows left in progress to the queue. A null context throws
     * IllegalArgumentException before any query runs.
     */
    public static void resetEventStates(Context context, String eventStateBeforeTxn) {
        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }

        String[] selectionArgs = new String[]{eventStateBeforeTxn};
        // makeInQueryString is given the argument count (1 here), so the placeholders match
        // selectionArgs.
        String selection = Event.Columns.EVENT_STATE + LHContent.makeInQueryString(selectionArgs.length);
        ContentValues values = new ContentValues();
        values.put(Event.Columns.EVENT_STATE, String.valueOf(Event.Status.NEW));
        int rowsUpdated = context.getContentResolver().update(Event.CONTENT_URI, values, selection, selectionArgs);
        LogUtil.d(TAG, "Application Created # Rows updated in LHEvent table # " + rowsUpdated);
    }

    /**
     * Keeps at most one pending event per trigger and type. It reads matching rows in any state
     * and looks only at the first one. If that row is not IN_PROGRESS, or the type is apps-status,
     * it deletes the row and inserts a fresh NEW row stamped with the current time. If the row is
     * IN_PROGRESS and the type is anything else, it adds nothing and leaves the running row alone.
     */
    public static void pushEvent(Context context, String eventTriggerType, String eventType) {
        LogUtil.d(TAG, "Into pushEvent() method ");
        boolean createNewEvent = true;

        ArrayList<Event> eventCache = Event.restoreEvents(context,
                eventTriggerType, eventType, Event.Status.ALL);
        Event eventData = null;
        if (eventCache != null && eventCache.size() > 0) {
            eventData = eventCache.get(0);
        }

        if (eventData != null) {
            // apps-status rows are replaced even while in progress, so a newer state always gets
            // queued.
            if (true == Event.Type.APP_GOLD_LIST_STATE.equals(eventType)) {
                eventData.deleteEvent(context);
            } else {
                if (!Event.Status.IN_PROGRESS.equals(eventData.getEventState())) {
                    eventData.deleteEvent(context);
                } else {
                    createNewEvent = false;
                }
            }
        }

        if (createNewEvent && !TextUtils.isEmpty(eventTriggerType)) {
            String event_created_timeStamp = String
                    .valueOf(System.currentTimeMillis());

            eventData = new Event(eventTriggerType, event_created_timeStamp, Event.Status.NEW, eventType);
            eventData.insertEvent(context);
            // JobUtils is poked only when a row was actually inserted.
            JobUtils jobUtils = JobUtils.getInstance(context);
            jobUtils.poke();
        }

    }

    /**
     * Builds the JSON chain UpdateEvent → EventWrapper → payload, security block and signature.
     * The security block gets an ISO 8601 time, the device public key, and a Base64 hash (without
     * line breaks) of the payload's JSON. The order matters: the hash is set before the block is
     * serialised and signed, so the signature covers the timestamp, the key and the hash, and
     * through the hash it covers the payload.
     */
    public static String getEventResponse(Context context, EventPayload eventPayload) {
        LogUtil.d(TAG, "Into getEventResponse() method ");
        UpdateEvent updateEvent = new UpdateEvent();

        EventWrapper eventWrapper = new EventWrapper();
        eventWrapper.setEventPayload(eventPayload);

        EventSecurityBlock eventSecurityBlock = new EventSecurityBlock();
        eventSecurityBlock.setTimeStamp(MDMUtils.convertTimeIntoISO8601Format(System
                .currentTimeMillis()));
        KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context);
        eventSecurityBlock.setDevicePublicKey(keyStoreUtils.getPublicKeyString());

        eventSecurityBlock.setEventPayloadHash(Base64.encodeToString(MDMUtils.getHash(JsonParser
                .convertEventPayloadToJson(eventPayload)), Base64.NO_WRAP));

        eventWrapper.setSecurityBlock(eventSecurityBlock);

        String signature = keyStoreUtils.signData(JsonParser.convertSecurityBlockToJson(
                eventSecurityBlock).getBytes());

        eventWrapper.setSecurityBlockSignature(signature);
        updateEvent.setEvent(eventWrapper);
        return JsonParser.convertUpdateEventToJson(updateEvent);
    }

    /**
     * Reads the table straight from the given database instead of through the provider, and finds
     * columns by name, so the physical column order does not matter. The result is null when the
     * table is empty. If a column is missing, the first row throws IllegalArgumentException, which
     * is logged, and an empty list is returned. Otherwise the list holds one Event per row.
     */
    public static final ArrayList<Event> getEventsV1(Context context, SQLiteDatabase readableDatabase) {
        Cursor eventCursor = null;
        ArrayList<Event> eventList = null;
        try {
            eventCursor = readableDatabase.query(TABLE_NAME, null, null, null, null, null, null);
            if (eventCursor != null && eventCursor.moveToFirst()) {
                eventList = new ArrayList<Event>();
                do {
                    Event event = new Event();
                    event.setEventId(eventCursor.getInt(eventCursor.getColumnIndexOrThrow(BaseColumns._ID)));
                    event.setEventState(eventCursor.getString(eventCursor.getColumnIndexOrThrow(Columns.EVENT_STATE)));
                    event.setEventTimeStamp(eventCursor.getString(eventCursor.getColumnIndexOrThrow(Columns.EVENT_CREATED_TIMESTAMP)));
                    event.setEventTriggerType(eventCursor.getString(eventCursor.getColumnIndexOrThrow(Columns.EVENT_TRIGGER)));
                    event.setEventType(eventCursor.getString(eventCursor.getColumnIndexOrThrow(Columns.EVENT_TYPE)));


                    eventList.add(event);
                } while (eventCursor.moveToNext());
            }
        }
        catch (IllegalArgumentException ie) {
            LogUtil.d(TAG, "Got exception while reading events : " + ie.getMessage());
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
        return eventList;
    }

    @Override
    public String toString() {
        // This text appears in the log lines of insertEvent, updateEvent and deleteEvent.
        return "LHEvent [mEventTriggerType=" + mEventTriggerType + ", mEventCreatedTimeStamp=" + mEventTimeStamp + ", mEventState=" + mEventState + ", mEventType=" + mEventType + ", mBaseUri=" + mBaseUri + ", mId=" + mId + "]";
    }

}
