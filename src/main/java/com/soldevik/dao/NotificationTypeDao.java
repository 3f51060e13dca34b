/*
 * Maps NotificationType objects to and from the NOTIFICATION_TYPE SQLite table for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues turns an entity into
 * statement parameters, and readEntity and readKey turn a cursor row back into an entity or key.
 * Column order must agree in four places: the Properties ordinals, the CREATE TABLE list, the bind
 * indexes (ordinal plus one) and the cursor offsets (ordinal). After an insert,
 * updateKeyAfterInsert copies the new row id into the entity.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table NOTIFICATION_TYPE.
*/
public class NotificationTypeDao extends AbstractDao<NotificationType, Long> {

    public static final String TABLENAME = "NOTIFICATION_TYPE";

    /**
     * Properties of entity NotificationType.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property pairs an ordinal with a field and column name; the ordinal is the column's
         * position in the table and in cursor rows, and only Id is the primary key, mapped to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Mutable = new Property(4, boolean.class, "mutable", false, "MUTABLE");
        public final static Property Muted = new Property(5, boolean.class, "muted", false, "MUTED");
    };

    public NotificationTypeDao(DaoConfig config) {
        super(config);
    }
    
    public NotificationTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // 'NOTIFICATION_TYPE' (", so a repeat call on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the row id, so an insert with no id
        // bound gets a new one.
        db.execSQL("CREATE TABLE " + constraint + "'NOTIFICATION_TYPE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CODE' TEXT," + // 1: code
                "'NAME' TEXT," + // 2: name
                "'DESCRIPTION' TEXT," + // 3: description
                "'MUTABLE' INTEGER NOT NULL ," + // 4: mutable
                "'MUTED' INTEGER NOT NULL );"); // 5: muted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION_TYPE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationType entity) {
        // Clearing first leaves each parameter NULL unless bound below, so a null field is written
        // as NULL and no value from an earlier binding survives.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        // SQLiteStatement parameters start at 1, so the flag with ordinal 4 goes to parameter 5;
        // true is stored as 1 and false as 0.
        stmt.bindLong(5, entity.getMutable() ? 1L: 0L);
        stmt.bindLong(6, entity.getMuted() ? 1L: 0L);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is at offset +
        // 0; a NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public NotificationType readEntity(Cursor cursor, int offset) {
        // Nullable columns go through isNull so NULL becomes a null field; flags are read as short
        // and any nonzero value counts as true, so a stored 1 gives true and 0 gives false.
        NotificationType entity = new NotificationType(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.getShort(offset + 4) != 0, // mutable
            cursor.getShort(offset + 5) != 0 // muted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NotificationType entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMutable(cursor.getShort(offset + 4) != 0);
        entity.setMuted(cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(NotificationType entity, long rowId) {
        // rowId is the id SQLite assigned on insert; storing it lets later updates and deletes
        // find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NotificationType entity) {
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
