/*
 * Stores CacheRevision entities, each made of a nullable id and a nullable revision number, in the
 * CACHE_REVISION table. The greenDAO base class calls bindValues to fill insert and update
 * statements, and it calls readEntity and readKey to turn cursor rows back into objects. It calls
 * updateKeyAfterInsert to copy the generated row id onto a newly inserted entity. Property
 * ordinals, the createTable column order, bind indices and cursor offsets must all agree.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CACHE_REVISION.
*/
public class CacheRevisionDao extends AbstractDao<CacheRevision, Long> {

    public static final String TABLENAME = "CACHE_REVISION";

    /**
     * Properties of entity CacheRevision.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset + 0 and statement bind index 1, because SQLite bind
         * indices start at 1 while cursor columns start at 0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Revision = new Property(1, Integer.class, "revision", false, "REVISION");
    };


    public CacheRevisionDao(DaoConfig config) {
        super(config);
    }
    
    public CacheRevisionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table, so an older
        // column layout is not changed to match this one.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CACHE_REVISION' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'REVISION' INTEGER);"); // 1: revision
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CACHE_REVISION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CacheRevision entity) {
        // The statement is reused, so clearing it first makes any null field below stay SQL NULL
        // instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id inserts NULL into the INTEGER PRIMARY KEY, which lets SQLite pick the row
        // id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer revision = entity.getRevision();
        if (revision != null) {
            stmt.bindLong(2, revision);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CacheRevision readEntity(Cursor cursor, int offset) {
        // offset is the column where this entity's data starts, so a cursor with other columns
        // first still reads correctly; at offset 3 the id comes from column 3 and the revision
        // from column 4.
        CacheRevision entity = new CacheRevision(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // revision
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CacheRevision entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRevision(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CacheRevision entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id, so later updates and
        // deletes find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CacheRevision entity) {
        // A null entity gives a null key instead of throwing.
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
