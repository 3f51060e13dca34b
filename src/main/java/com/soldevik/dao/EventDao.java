/*
 * Maps Event objects to rows of the EVENT table for AbstractDao from the de.greenrobot.dao
 * library. createTable and dropTable manage the schema, bindValues writes an entity into an insert
 * or update statement, and the readEntity methods turn cursor rows back into entities. Column
 * order is the contract they all share: property ordinal n is cursor column offset+n and statement
 * bind index n+1. updateKeyAfterInsert copies the new row id into the entity, so an inserted Event
 * knows its key afterwards.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table EVENT.
*/
public class EventDao extends AbstractDao<Event, Long> {

    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key, which is stored in the _id column rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventType = new Property(1, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property EventData = new Property(2, String.class, "eventData", false, "EVENT_DATA");
        public final static Property Element = new Property(3, String.class, "element", false, "ELEMENT");
        public final static Property PageType = new Property(4, String.class, "pageType", false, "PAGE_TYPE");
        public final static Property Platform = new Property(5, String.class, "platform", false, "PLATFORM");
        public final static Property UserAlias = new Property(6, String.class, "userAlias", false, "USER_ALIAS");
        /**
         * Declared as Date, but the column holds the millisecond value from getTime().
         */
        public final static Property Time = new Property(7, java.util.Date.class, "time", false, "TIME");
        public final static Property Tag = new Property(8, long.class, "tag", false, "TAG");
    };

    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps IF NOT EXISTS apart from the table name in the joined SQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TAG is NOT NULL because tag is a primitive long; the text and time columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EVENT_TYPE' TEXT," + // 1: eventType
                "'EVENT_DATA' TEXT," + // 2: eventData
                "'ELEMENT' TEXT," + // 3: element
                "'PAGE_TYPE' TEXT," + // 4: pageType
                "'PLATFORM' TEXT," + // 5: platform
                "'USER_ALIAS' TEXT," + // 6: userAlias
                "'TIME' INTEGER," + // 7: time
                "'TAG' INTEGER NOT NULL );"); // 8: tag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused between entities, so the old bindings must be cleared; a skipped
        // null field then binds as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so property n binds at n+1. With a null id nothing is
            // bound here, and SQLite assigns the next row id.
            stmt.bindLong(1, id);
        }
 
        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(2, eventType);
        }
 
        String eventData = entity.getEventData();
        if (eventData != null) {
            stmt.bindString(3, eventData);
        }
 
        String element = entity.getElement();
        if (element != null) {
            stmt.bindString(4, element);
        }
 
        String pageType = entity.getPageType();
        if (pageType != null) {
            stmt.bindString(5, pageType);
        }
 
        String platform = entity.getPlatform();
        if (platform != null) {
            stmt.bindString(6, platform);
        }
 
        String userAlias = entity.getUserAlias();
        if (userAlias != null) {
            stmt.bindString(7, userAlias);
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            // Example: a Date 1500 ms after the epoch is stored as 1500.
            stmt.bindLong(8, time.getTime());
        }
        // Bound without a null check because tag is primitive and its column is NOT NULL.
        stmt.bindLong(9, entity.getTag());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so a cursor with earlier
        // columns can still be read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // The arguments follow the constructor's column order; TAG is read without a null check
        // because its column is NOT NULL.
        Event entity = new Event(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventData
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // element
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pageType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // platform
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // userAlias
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // time
            cursor.getLong(offset + 8) // tag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Overwrites every field of an existing Event in place, using the same column order as the
        // constructing form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEventData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setElement(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPageType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPlatform(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserAlias(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // A NULL TIME becomes a null Date; otherwise the stored milliseconds become a new Date.
        entity.setTime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setTag(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Copies the row id SQLite assigned into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
