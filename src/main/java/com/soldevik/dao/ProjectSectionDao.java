/*
 * Maps ProjectSection objects to the four-column PROJECT_SECTION table for greenDAO's AbstractDao.
 * createTable and dropTable manage the schema, bindValues writes an entity's fields into a
 * statement, and readKey and readEntity rebuild objects from a cursor. Each Properties ordinal is
 * the column's position and cursor offset, and one less than its bind index. No session is kept,
 * so loaded sections are not given one.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PROJECT_SECTION.
*/
public class ProjectSectionDao extends AbstractDao<ProjectSection, Long> {

    public static final String TABLENAME = "PROJECT_SECTION";

    /**
     * Properties of entity ProjectSection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * A nullable Long property, so its column may hold NULL, which is kept apart from a count
         * of 0.
         */
        public final static Property ProjectCount = new Property(2, Long.class, "projectCount", false, "PROJECT_COUNT");
        public final static Property Tag = new Property(3, int.class, "tag", false, "TAG");
    };

    public ProjectSectionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes to the base class only; this DAO neither stores it nor attaches it to
     * entities.
     */
    public ProjectSectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column aliases the rowid, so a NULL _id on insert gets a fresh
        // id. PROJECT_COUNT is nullable because projectCount is a Long, while TAG is NOT NULL
        // because tag is an int.
        db.execSQL("CREATE TABLE " + constraint + "'PROJECT_SECTION' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PROJECT_COUNT' INTEGER," + // 2: projectCount
                "'TAG' INTEGER NOT NULL );"); // 3: tag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PROJECT_SECTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectSection entity) {
        // Resets all four parameters to NULL, so a null id, name or projectCount is stored as
        // NULL; tag at index 4 is always bound.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Long projectCount = entity.getProjectCount();
        if (projectCount != null) {
            stmt.bindLong(3, projectCount);
        }
        stmt.bindLong(4, entity.getTag());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset; a NULL key yields null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProjectSection readEntity(Cursor cursor, int offset) {
        // Columns offset to offset+3 hold id, name, projectCount and tag. A NULL PROJECT_COUNT
        // becomes a null Long, distinct from 0.
        ProjectSection entity = new ProjectSection(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // projectCount
            cursor.getInt(offset + 3) // tag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProjectSection entity, int offset) {
        // Overwrites every field of an existing section, id included, with the row at offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProjectCount(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTag(cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProjectSection entity, long rowId) {
        // Copies the SQLite row id into the entity after insert, so getKey returns it from then
        // on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProjectSection entity) {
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
