/*
 * Maps Notification objects to rows of the NOTIFICATION table for the de.greenrobot.dao
 * AbstractDao. createTable and dropTable manage the schema, bindValues writes an entity into an
 * insert or update statement, and the two readEntity forms build or refresh entities from cursor
 * rows. Property ordinal n is cursor column offset+n and statement bind index n+1. A column that
 * is added or moved must therefore change in Properties, createTable, bindValues and both
 * readEntity methods together. Dates travel as epoch milliseconds and booleans as 1 or 0.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table NOTIFICATION.
*/
public class NotificationDao extends AbstractDao<Notification, Long> {

    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only the key property has the true flag, and it lives in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property TypeCode = new Property(4, String.class, "typeCode", false, "TYPE_CODE");
        public final static Property PhaseCode = new Property(5, String.class, "phaseCode", false, "PHASE_CODE");
        public final static Property Item = new Property(6, String.class, "item", false, "ITEM");
        public final static Property Image = new Property(7, String.class, "image", false, "IMAGE");
        public final static Property CreateDate = new Property(8, java.util.Date.class, "createDate", false, "CREATE_DATE");
        public final static Property ExpireDate = new Property(9, java.util.Date.class, "expireDate", false, "EXPIRE_DATE");
        /**
         * Declared boolean, but the columns hold integers: 1 for true and 0 for false.
         */
        public final static Property Fresh = new Property(10, boolean.class, "fresh", false, "FRESH");
        public final static Property Read = new Property(11, boolean.class, "read", false, "READ");
        /**
         * An int here, while bindValues widens it to long for SQLite.
         */
        public final static Property Tag = new Property(12, int.class, "tag", false, "TAG");
    };

    public NotificationDao(DaoConfig config) {
        super(config);
    }
    
    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps IF NOT EXISTS apart from the table name in the joined SQL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // FRESH, READ and TAG are NOT NULL because their fields are primitives; the text and date
        // columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'NOTIFICATION' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CODE' TEXT," + // 1: code
                "'NAME' TEXT," + // 2: name
                "'TEXT' TEXT," + // 3: text
                "'TYPE_CODE' TEXT," + // 4: typeCode
                "'PHASE_CODE' TEXT," + // 5: phaseCode
                "'ITEM' TEXT," + // 6: item
                "'IMAGE' TEXT," + // 7: image
                "'CREATE_DATE' INTEGER," + // 8: createDate
                "'EXPIRE_DATE' INTEGER," + // 9: expireDate
                "'FRESH' INTEGER NOT NULL ," + // 10: fresh
                "'READ' INTEGER NOT NULL ," + // 11: read
                "'TAG' INTEGER NOT NULL );"); // 12: tag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTIFICATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Notification entity) {
        // The statement is reused between entities; clearing it first makes every null field below
        // bind as NULL instead of keeping the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so ordinal n binds at n+1. A null id leaves _id unbound,
            // and SQLite assigns the next row id.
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
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
 
        String typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindString(5, typeCode);
        }
 
        String phaseCode = entity.getPhaseCode();
        if (phaseCode != null) {
            stmt.bindString(6, phaseCode);
        }
 
        String item = entity.getItem();
        if (item != null) {
            stmt.bindString(7, item);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(8, image);
        }
 
        java.util.Date createDate = entity.getCreateDate();
        if (createDate != null) {
            // Example: a Date 86,400,000 ms after the epoch is stored as 86400000; a null date
            // stays NULL.
            stmt.bindLong(9, createDate.getTime());
        }
 
        java.util.Date expireDate = entity.getExpireDate();
        if (expireDate != null) {
            stmt.bindLong(10, expireDate.getTime());
        }
        // Booleans are written as 1L or 0L, since SQLite has no boolean type.
        stmt.bindLong(11, entity.getFresh() ? 1L: 0L);
        stmt.bindLong(12, entity.getRead() ? 1L: 0L);
        // The int tag is widened to long for binding, with no null check since it is primitive.
        stmt.bindLong(13, entity.getTag());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns start, so wider cursors can be
        // read too.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // The arguments follow the constructor's column order; the three NOT NULL columns are read
        // without null checks.
        Notification entity = new Notification(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // typeCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // phaseCode
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // item
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // image
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // createDate
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // expireDate
            cursor.getShort(offset + 10) != 0, // fresh
            cursor.getShort(offset + 11) != 0, // read
            cursor.getInt(offset + 12) // tag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // Overwrites every field of an existing Notification in place, in the same column order as
        // the constructing form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTypeCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhaseCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setItem(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreateDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setExpireDate(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        // Any nonzero value reads as true, so a FRESH of 2 gives true and only 0 gives false.
        entity.setFresh(cursor.getShort(offset + 10) != 0);
        entity.setRead(cursor.getShort(offset + 11) != 0);
        // getInt matches the int field that the tag was widened from when bound.
        entity.setTag(cursor.getInt(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Notification entity, long rowId) {
        // Copies the row id SQLite assigned into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Notification entity) {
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
