package com.hp.lhagent.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.controller.JobUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.db.provider.LHContent;
import com.hp.lhagent.json.JsonParser;

import java.util.ArrayList;

/**
 * The model class for "events" table in the database. It represents generic Event
 * that can occur on device and supposed to be sent to the backend. The event
 * details are stored in mEventPayload.
 *
 */
public class Event extends LHContent {

    public static final String TAG = Event.class.getSimpleName();


    /**
     * The table name
     */
    public static final String TABLE_NAME = "events";

    /**
     * Event content URI
     */
    public static final Uri CONTENT_URI = Uri.parse(LHContent.CONTENT_URI + "/" + TABLE_NAME);

    /**
     * Content projection list
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
            "_id", Columns.EVENT_TYPE, Columns.EVENT_TRIGGER, Columns.EVENT_STATE,
            Columns.EVENT_CREATED_TIMESTAMP
    };

    /**
     * The utility class for represents Table column names
     */
    public static final class Columns {
        public static final String EVENT_TYPE = "eventType";
        public static final String EVENT_TRIGGER = "eventTriggerType";
        public static final String EVENT_STATE = "eventState";
        public static final String EVENT_CREATED_TIMESTAMP = "eventCreatedTs";
    }

    /**
     * The utility class for represents Table column indexes
     */
    private static final class ColumnIndex {
        /**
         * These positions must follow the order of CONTENT_PROJECTION, because restore() and
         * isExistInDatabase() read columns by index, not by name.
         */
        public static final int _ID_COLUMN = 0;
        public static final int EVENT_TYPE = 1;
        public static final int EVENT_TRIGGER = 2;
        public static final int EVENT_STATE = 3;
        public static final int EVENT_CREATED_TIMESTAMP = 4;
    }

    /**
     * The utility class to represent Event trigger types
     */
    public static final class TriggerType {

        /**
         * Trigger Constants : Different operations/actions that can trigger
         * events to be sent to server for further processing
         */
        public static final String HEARTBEAT = "trigger_heartbeat";

        public static final String UPDATE_DEVICE_LOCATION_HEARTBEAT = "trigger_update_location";

        public static final String HEARTBEAT_ENTER_ANTITHEFT = "trigger_heartbeat_enter_antitheft";

        public static final String SOFTWARE_INVENTORY_CHANGE = "trigger_inventory_change";

        public static final String POLICY_VIOLATIONS = "trigger_policy_violation";

        public static final String DEVICE_UNLOCKED = "trigger_device_unlocked";

        public static final String PROPERTY_CHANGE = "trigger_property_change";

        public static final String APP_UTIL_COLLECTION="trigger_app_utilization";

    }

    /**
     * The utility class to represent Event types
     */
    public static final class Type {

        /**
         * Type Constants
         */
        public static final String CHANGE = "DeviceChangedEvent";

        public static final String LOCK_STATE = "DeviceAdminLockStateEvent";

        public static final String UPDATE_DEVICE_LOCATION = "UpdateDeviceLocation";

        public static final String SECURITY = "DeviceSecurityEvent";

        public static final String SOFTWARE_ANNOUNCE_CHANGE = "announce-inventory-changed";

        public static final String APP_GOLD_LIST_STATE = "apps-status";

        public static final String APP_UTIL = "AppUtil";
    }

    /**
     * The utility class to represent values that can be
     * taken up by Event severity.
     */
    public static final class Severity {

        /**
         * Severity level for event whose response
         * is critical to device
         */
        public static final String CRITICAL = "critical";

        /**
         * The event severity level for error
         * (similar to ANDROID_LOG::ERROR)
         */
        public static final String ERROR = "error";

        /**
         * The event severity level for info
         * (similar to ANDROID_LOG::INFO)
         */
        public static final String INFO = "info";

        /**
        * The event severity level for warning
         * (similar to ANDROID_LOG::WARNING)
         */
        public static final String WARNING = "warning";
    }

    /**
     * The utility class to represent values that can be
     * taken up by Event state.
     */
    public static final class Status {

        /**
        *  This status represents event is new one and not yet sent to
         *  server
         */
        public static final String NEW = "new";

        /**
         * This status represents event is in process of sending to server
         * to get a response back
         */
        public static final String IN_PROGRESS = "in_progress";

        /**
         * Indicates that the event failed while sending to server
         */
        public static final String FAILED = "failed";

        /**
         * Indicates that the event is successfully completed
         */
        public static final String SUCCESS = "success";

        /**
         * When Event needs user interaction/action to process further
         */
        public static final String USER_ACTION_REQUIRED = "user_action_required";

        /**
         * All valid status values
         */
        public static final String ALL = "all";
    }

    /**
     * The Event payload
     */
    public EventPayload mEventPayload;

    /**
     * The Event type
     */
    private String mEventType;

    /**
     * The Event trigger type
     */
    private String mEventTriggerType;

    /**
     * The Event Time stamp
     */
    private String mEventTimeStamp; //Corresponding to eventCreatedTs Column

    /**
     * The Event state
     */
    private String mEventState;


    /**
     * Creates an event in the NEW state.
     */
    public Event() {
        // Both constructors go through here, so every event starts with the events URI as its base
        // and the state NEW.
        mBaseUri = CONTENT_URI;

        //Default state is NEW
        mEventState = Status.NEW;
    }


    /**
     * Creates an event with the given values.
     *
     * @param eventTriggerType The trigger type
     * @param eventTimeStamp The creation time stamp
     * @param eventState The event state
     * @param eventType The event type
     */
    public Event(String eventTriggerType, String eventTimeStamp, String eventState,
                 String eventType) {

        // Runs the default constructor for mBaseUri; the NEW state it sets is then replaced by
        // eventState.
        this();
        mEventTriggerType = eventTriggerType;
        mEventTimeStamp = eventTimeStamp;
        mEventState = eventState;
        mEventType = eventType;

    }

    /**
     * Returns Event type
     * @return String.
     */
    public String getEventType() {
        return mEventType;
    }

    /**
     * Sets Event type
     * @param eventType
     */
    public void setEventType(String eventType) {
        mEventType = eventType;
    }


    /**
     * Returns Event Id.
     * @return int.
     */
    public int getEventId() {
        // mId is a long and the cast keeps only its low 32 bits, so ids above Integer.MAX_VALUE do
        // not come back unchanged.
        return (int)mId;
    }

    /**
     * Sets Event Id.
     * @param id
     */
    public void setEventId(int id) {
        mId = id;
    }

    /**
     * Returns Event Trigger type
     * @return
     */
    public String getEventTriggerType() {
        return mEventTriggerType;
    }

    /**
     * Sets Event Trigger Type
     * @param eventTriggerType
     */

    public void setEventTriggerType(String eventTriggerType) {
        mEventTriggerType = eventTriggerType;
    }

    /**
     * Returns the time stamp at which Event is created
     * @return
     */
    public String getEventTimeStamp() {
        return mEventTimeStamp;
    }

    /**
     * Sets the time stamp at which Event is created
     * @param eventTimeStamp
     */
    public void setEventTimeStamp(String eventTimeStamp) {
        mEventTimeStamp = eventTimeStamp;
    }

    /**
     * Returns current Event State
     * @return
     */

    public String getEventState() {
        return mEventState;
    }

    /**
     * Sets the current Event state
     * @param eventState
     */

    public void setEventState(String eventState) {
        mEventState = eventState;
    }

    /**
     * Processes the event by storing it to the database
     * @param srcTrigger The trigger type of the event
     * @param type The type of event
     */
    public static void processEvent(final Context context, String srcTrigger, String type) {
        LogUtil.d(TAG,"Into processEvent() method ");
        // Both null and "" count as empty, and in that case no row is written.
        if (TextUtils.isEmpty(srcTrigger)) {
            //NO need to process empty triggers
            return;
        }

        //Get Event created timestamp
        String createdTime = String.valueOf(System.currentTimeMillis());

        //Create new event
        Event event = new Event(srcTrigger, createdTime, Event.Status.NEW, type);

        //Insert it to the database
        event.insertEvent(context);
    }

    /**
     * This method insert a new event into database
     *
     * @param context
     * @return
     */
    public Uri insertEvent(Context context) {
        LogUtil.d(TAG, "Inside insertEvent " + this.toString());
        return save(context);
    }

    /**
     * This method updates an event in database
     *
     * @return int
     */
    public int updateEvent(Context context) {
        LogUtil.d(TAG, "Inside updateEvent " + this.toString());

        // Matches on the row id only, so mId must hold the stored id, for example from restore()
        // or isExistInDatabase(). An id of -1 updates no row. All four columns are rewritten from
        // the fields, including any that are null.
        String selectionCriteria = "_id = ?";
        String[] selectionParams = new String[] {
            String.valueOf(mId)
        };
        return context.getContentResolver()
                .update(CONTENT_URI, this.toContentValues(), selectionCriteria, selectionParams);

    }

    /**
     * This method deletes an event in database
     *
     * @return int - Number of rows deleted -- Expected 1
     */
    public int deleteEvent(Context context) {
        LogUtil.d(TAG, "Inside deleteEvent " + this.toString());

        int rowCount = 0;
        String selectionCriteria = "_id = ?";
        String[] selectionParams = new String[] {
            String.valueOf(mId)
        };
        // Returns 0 when no row has this id.
        rowCount = delete(context, CONTENT_URI, selectionCriteria, selectionParams);

        return rowCount;
    }

    /**
     * To check whether an event with this trigger and type is already present in database.
     * Sets the event id to the stored one if found, to -1 otherwise.
     *
     * @param context The {@link Context}
     * @return True if event is already present else false.
     */
    public boolean isExistInDatabase(Context context) {
        //Build query string
        final String where = Columns.EVENT_TRIGGER + " = ?" + " AND " + Columns.EVENT_TYPE + " = ?";
        final String[] whereValues = new String[] {
                mEventTriggerType, mEventType
        };

        Cursor cursor = null;
        boolean retVal = false;
        try {
            cursor = context.getContentResolver()
                    .query(CONTENT_URI, CONTENT_PROJECTION, where, whereValues, null);
            // Only the first matching row is used. Any further duplicates are neither read nor
            // counted.
            if (cursor != null && cursor.moveToFirst()) {
                mId = cursor.getLong(ColumnIndex._ID_COLUMN);
                retVal = true;
            } else {
                // Resetting to -1 means a later updateEvent() or deleteEvent() on this object
                // matches no row.
                mId = -1;
            }
        } catch (SQLException e) {
            // The cursor is still closed by the finally block before the wrapped exception leaves.
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Helper method to restore Event object from database.
     *
     * @param context The {@link Context}
     * @param eventTriggerType The trigger type, if null no filter based on trigger
     * @param eventType The event type , if null no filter based on type
     * @param status   The status the event should have, pass Status.ALL to ignore status
     * @return ArrayList.
     */
    public static ArrayList<Event> restoreEvents(Context context,
            String eventTriggerType, String eventType, String status) {
        LogUtil.d(TAG, "Inside restoreEvents");

        //Query string
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        boolean isFirstParameter = false;
        String strEventType;
        //Build query where string
        if (!TextUtils.isEmpty(eventTriggerType)) {
            isFirstParameter = true;
            //Append trigger type
            stringBuilder.append(Columns.EVENT_TRIGGER).append(" == ?");
            selectionArgs.add(eventTriggerType);
        }
        if (!TextUtils.isEmpty(eventType)) {
            // The flag records that a clause was already appended, so " AND " joins clauses and
            // never starts the string. Example: trigger "t", type "x", status "new" gives
            // "eventTriggerType == ? AND eventType == ? AND eventState == ?" with arguments [t, x,
            // new].
            if(isFirstParameter) {
                stringBuilder.append(" AND ");
            }
            
            isFirstParameter = true;
            //Append event type
            stringBuilder.append(Columns.EVENT_TYPE).append(" == ?");
            selectionArgs.add(eventType);
        }

        // The match against "all" ignores case. A null status is not "all", so it adds a state
        // filter whose argument is the text "null".
        if ((!Status.ALL.equalsIgnoreCase(status))) {
            if(isFirstParameter) {
                stringBuilder.append(" AND ");
            }
            stringBuilder.append(Columns.EVENT_STATE).append(" == ?");
            selectionArgs.add(String.valueOf(status));
        }
        // With no filters the builder is empty, and both the selection and its arguments go out as
        // null, which selects every row.
        strEventType = stringBuilder.toString();
        //Values are passed as selection arguments to the ?s
        return getContentList(context, Event.class, CONTENT_PROJECTION, CONTENT_URI,
                TextUtils.isEmpty(strEventType) ? null : strEventType,
                selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]));
    }

    /**
     * Helper method to read all Event objects directly from the given database.
     *
     * @param context The {@link Context}
     * @param db The database to read from
     * @return ArrayList, or null if there are no events.
     */
    public static final ArrayList<Event> getEventsV1(final Context context, final SQLiteDatabase db) {
        // Stays null when the cursor is null or the table has no rows, so callers must check for
        // null as well as for an empty list.
        ArrayList<Event> events = null;
        Cursor cursor = null;
        try {
            // Reads straight from the given database, not through the content resolver, and asks
            // for all columns. That is why the columns are looked up by name below.
            cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    events = new ArrayList <Event>();

                    do {

                        // A missing column throws on the first row, so in that case the method
                        // returns an empty list, not null.
                        Event event = new Event();

                        //get Event id
                        event.setEventId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

                        //Get Event State
                        event.setEventState(cursor.getString(cursor.getColumnIndexOrThrow(
                                Columns.EVENT_STATE)));

                        //Get Event Time stamp
                        event.setEventTimeStamp(cursor.getString(cursor.getColumnIndexOrThrow(
                                Columns.EVENT_CREATED_TIMESTAMP)));

                        //Get Event trigger
                        event.setEventTriggerType(cursor.getString(cursor.getColumnIndexOrThrow(
                                Columns.EVENT_TRIGGER)));

                        //Get Event Type
                        event.setEventType(cursor.getString(cursor.getColumnIndexOrThrow(
                                Columns.EVENT_TYPE)));

                        events.add(event);

                    } while (cursor.moveToNext());
                }
            }
        } catch (IllegalArgumentException e) {
            //Log and return the events read so far
            LogUtil.d(TAG, "Got exception while reading events : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return events;
    }


    /**
     * @see LHContent#toContentValues()
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues contentValues = new ContentValues();

        // mId is not written, so inserts get their id from the database and updates never change
        // it.
        contentValues.put(Columns.EVENT_TYPE, mEventType);
        contentValues.put(Columns.EVENT_TRIGGER, mEventTriggerType);
        contentValues.put(Columns.EVENT_STATE, mEventState);
        contentValues.put(Columns.EVENT_CREATED_TIMESTAMP, mEventTimeStamp);

        return contentValues;
    }

    /**
     * @see LHContent#restore(Cursor)
     */
    @Override
    public void restore(Cursor cursor) {

        // Expects a cursor built with CONTENT_PROJECTION, since the columns are read by their
        // positions in ColumnIndex.
        mId = cursor.getLong(ColumnIndex._ID_COLUMN);
        mBaseUri = CONTENT_URI;
        mEventType = cursor.getString(ColumnIndex.EVENT_TYPE);
        mEventTriggerType = cursor.getString(ColumnIndex.EVENT_TRIGGER);
        mEventState = cursor.getString(ColumnIndex.EVENT_STATE);
        mEventTimeStamp = cursor.getString(ColumnIndex.EVENT_CREATED_TIMESTAMP);
    }

    /**
     * Helper method to set all events in the given state back to 'NEW'.
     * @param context
     * @param statusToBeChanged The state of the events to be reset
     */
    public static void resetEventStates(final Context context, final String statusToBeChanged){
        // A null context is rejected before any query is built.
        if (null == context) {
            throw new IllegalArgumentException("Context can not be null");
        }

        // The single value lines up with the one placeholder requested from makeInQueryString
        // below.
        final String[] updateValues = new String[] {statusToBeChanged};

        //Get WHERE criteria
        final String where = Columns.EVENT_STATE + makeInQueryString(updateValues.length);

        ContentValues values = new ContentValues();
        values.put(Columns.EVENT_STATE, String.valueOf(Status.NEW));

        ContentResolver cr = context.getContentResolver();
        int cnt = cr.update(CONTENT_URI, values, where, updateValues);

        //Log number of rows affected
        LogUtil.d(TAG, "Application Created # Rows updated in LHEvent table # " + cnt);
    }

    /**
     * Pushes an event into events table
     *
     * @param context the application context
     * @param triggerType the trigger type
     * @param eventType The Event type
     */
    public static void pushEvent(Context context, String triggerType, String eventType) {
    	LogUtil.d(TAG,"Into pushEvent() method ");
    	// Status.ALL means any state matches. Only the first row returned is looked at.
    	ArrayList<Event> list = restoreEvents(context, triggerType, eventType, Status.ALL);
    	Event e = null;
    	if (null != list && list.size() > 0) {
    		e = list.get(0);
    	}
    	if (null != e) {
    		// An existing apps-status event is always replaced, even while in progress. Any other
    		// type is replaced unless it is in progress, in which case it is kept and no new event
    		// is added.
    		if (true == Type.APP_GOLD_LIST_STATE.equals(eventType)) {
    			e.deleteEvent(context);
    		} else if (!Status.IN_PROGRESS.equals(e.getEventState())) {
    			e.deleteEvent(context);
    		} else {
    			// Clearing triggerType is what skips the insert and the poke below.
    			triggerType = null;
    		}
    	}
    	if (!TextUtils.isEmpty(triggerType)) {
	        //Get Event created timestamp
	        String createdTime = String.valueOf(System.currentTimeMillis());
	
	        //Create new event
	        e = new Event(triggerType, createdTime, Status.NEW, eventType);
	
	        //Insert it event to pushed to the database
	        e.insertEvent(context);
	
	        //Poke job utils to inject job for posting event
	        JobUtils.getInstance(context).poke();
    	}
    }
    
    /**
     * Generates the event response
     *
     * @param context the application context
     * @param eventPayload the event payload
     * @return the event response
     */
    public static String getEventResponse(Context context, EventPayload eventPayload) {
    	LogUtil.d(TAG,"Into getEventResponse() method ");
    	
    	UpdateEvent event = new UpdateEvent();
    	EventWrapper updatedEventwrapper = new EventWrapper();
    	updatedEventwrapper.setEventPayload(eventPayload);
    	EventSecurityBlock eventSecurityBlock = new EventSecurityBlock();
        eventSecurityBlock.setTimeStamp(MDMUtils.convertTimeIntoISO8601Format(System.currentTimeMillis()));

        KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context);
        eventSecurityBlock.setDevicePublicKey(keyStoreUtils.getPublicKeyString());
        // The hash is taken over the payload's JSON form. The same payload object is serialized
        // again at the end, so it must not change between here and there or the hash will not
        // match.
        String securityBlockHash = Base64.encodeToString(MDMUtils.getHash(
                JsonParser.convertEventPayloadToJson(eventPayload)), Base64.NO_WRAP);

        eventSecurityBlock.setEventPayloadHash(securityBlockHash);

        //Add the Security Block data in the request
        updatedEventwrapper.setSecurityBlock(eventSecurityBlock);

        // The signature covers the security block as it is now: timestamp, public key and payload
        // hash. Any block field set after this line would not be covered, so the hash must be set
        // first.
        String strData = keyStoreUtils.signData(JsonParser.convertSecurityBlockToJson(
                eventSecurityBlock).getBytes());

        //Set the signature of the security block
        updatedEventwrapper.setSecurityBlockSignature(strData);

        //Add the final UpdateEvent data
        event.setEvent(updatedEventwrapper);
    	
        return JsonParser.convertUpdateEventToJson(event);    	
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder eventBuilder = new StringBuilder("LHEvent [");
        eventBuilder.append("mEventTriggerType=").append(mEventTriggerType);
        eventBuilder.append(", mEventCreatedTimeStamp=").append(mEventTimeStamp);
        eventBuilder.append(", mEventState=").append(mEventState);
        eventBuilder.append(", mEventType=").append(mEventType);
        eventBuilder.append(", mBaseUri=").append(mBaseUri);
        eventBuilder.append(", mId=").append(mId);
        eventBuilder.append("]");

        return eventBuilder.toString();
    }

}
