/*
 * Maps Phase objects to and from the PHASE table for greenDAO's AbstractDao and serves Project's
 * "phases" list through _queryProject_Phases. Schema, bind indexes and cursor offsets all follow
 * the Properties ordinals 0 to 15, with each bind index one more than its ordinal. It keeps the
 * DaoSession it was built with and hands it to each entity in attachEntity, which is what gives
 * Phase its getProject and delete behavior. The relation query is built once, cached in a field
 * and used per thread.
 */
package com.soldevik.dao;

import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table PHASE.
*/
public class PhaseDao extends AbstractDao<Phase, Long> {

    public static final String TABLENAME = "PHASE";

    /**
     * Properties of entity Phase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals give each field's position in the table and cursor row; bindValues uses ordinal
         * + 1, so ProjectId at 15 binds to parameter 16.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property ProjectAlias = new Property(3, String.class, "projectAlias", false, "PROJECT_ALIAS");
        public final static Property PhaseStage = new Property(4, String.class, "phaseStage", false, "PHASE_STAGE");
        public final static Property DisplayName = new Property(5, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property SubmissionUploadComponent = new Property(6, String.class, "submissionUploadComponent", false, "SUBMISSION_UPLOAD_COMPONENT");
        public final static Property BasePhaseCode = new Property(7, String.class, "basePhaseCode", false, "BASE_PHASE_CODE");
        public final static Property PhaseCategory = new Property(8, String.class, "phaseCategory", false, "PHASE_CATEGORY");
        public final static Property CommunityActive = new Property(9, boolean.class, "communityActive", false, "COMMUNITY_ACTIVE");
        public final static Property CanSubmit = new Property(10, boolean.class, "canSubmit", false, "CAN_SUBMIT");
        public final static Property WildcardsEnabled = new Property(11, boolean.class, "wildcardsEnabled", false, "WILDCARDS_ENABLED");
        public final static Property SubmissionLimit = new Property(12, int.class, "submissionLimit", false, "SUBMISSION_LIMIT");
        public final static Property MaxTextLength = new Property(13, int.class, "maxTextLength", false, "MAX_TEXT_LENGTH");
        public final static Property Json = new Property(14, String.class, "json", false, "JSON");
        public final static Property ProjectId = new Property(15, Long.class, "projectId", false, "PROJECT_ID");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null
     * and attachEntity leaves each Phase detached.
     */
    private DaoSession daoSession;

    /**
     * Template query for the projectId lookup, created on first use and shared by all threads.
     */
    private Query<Phase> project_PhasesQuery;

    public PhaseDao(DaoConfig config) {
        super(config);
    }
    
    public PhaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'PHASE' (", so a
        // repeat call on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Text columns and PROJECT_ID allow NULL, matching the nullable String and Long fields;
        // the three flags and two counts are NOT NULL because their fields are primitives. No
        // foreign key constraint is declared, so SQLite does not check PROJECT_ID against any
        // other table.
        db.execSQL("CREATE TABLE " + constraint + "'PHASE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CODE' TEXT," + // 1: code
                "'NAME' TEXT," + // 2: name
                "'PROJECT_ALIAS' TEXT," + // 3: projectAlias
                "'PHASE_STAGE' TEXT," + // 4: phaseStage
                "'DISPLAY_NAME' TEXT," + // 5: displayName
                "'SUBMISSION_UPLOAD_COMPONENT' TEXT," + // 6: submissionUploadComponent
                "'BASE_PHASE_CODE' TEXT," + // 7: basePhaseCode
                "'PHASE_CATEGORY' TEXT," + // 8: phaseCategory
                "'COMMUNITY_ACTIVE' INTEGER NOT NULL ," + // 9: communityActive
                "'CAN_SUBMIT' INTEGER NOT NULL ," + // 10: canSubmit
                "'WILDCARDS_ENABLED' INTEGER NOT NULL ," + // 11: wildcardsEnabled
                "'SUBMISSION_LIMIT' INTEGER NOT NULL ," + // 12: submissionLimit
                "'MAX_TEXT_LENGTH' INTEGER NOT NULL ," + // 13: maxTextLength
                "'JSON' TEXT," + // 14: json
                "'PROJECT_ID' INTEGER);"); // 15: projectId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHASE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Phase entity) {
        // Clears earlier bindings so each nullable field skipped below is written as NULL.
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
 
        String projectAlias = entity.getProjectAlias();
        if (projectAlias != null) {
            stmt.bindString(4, projectAlias);
        }
 
        String phaseStage = entity.getPhaseStage();
        if (phaseStage != null) {
            stmt.bindString(5, phaseStage);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(6, displayName);
        }
 
        String submissionUploadComponent = entity.getSubmissionUploadComponent();
        if (submissionUploadComponent != null) {
            stmt.bindString(7, submissionUploadComponent);
        }
 
        String basePhaseCode = entity.getBasePhaseCode();
        if (basePhaseCode != null) {
            stmt.bindString(8, basePhaseCode);
        }
 
        String phaseCategory = entity.getPhaseCategory();
        if (phaseCategory != null) {
            stmt.bindString(9, phaseCategory);
        }
        // Flags become 1 or 0; the two int counts are widened to long and bound unchanged, zero
        // and negative values included.
        stmt.bindLong(10, entity.getCommunityActive() ? 1L: 0L);
        stmt.bindLong(11, entity.getCanSubmit() ? 1L: 0L);
        stmt.bindLong(12, entity.getWildcardsEnabled() ? 1L: 0L);
        stmt.bindLong(13, entity.getSubmissionLimit());
        stmt.bindLong(14, entity.getMaxTextLength());
 
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(15, json);
        }
 
        Long projectId = entity.getProjectId();
        if (projectId != null) {
            // Leaving parameter 16 unbound stores PROJECT_ID as NULL, and such a row is returned
            // by no _queryProject_Phases call with a non-null id.
            stmt.bindLong(16, projectId);
        }
    }

    @Override
    protected void attachEntity(Phase entity) {
        // The base attach step runs first, then the entity gets this DAO's session so its project
        // lookup and delete can work; the base class calls this when it attaches an entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at offset + 0 of the entity's columns; offset lets the entity start
        // partway through a row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Phase readEntity(Cursor cursor, int offset) {
        // NULL maps to null for nullable columns, flags read as short count any nonzero value as
        // true, and the counts use getInt since their columns are NOT NULL. E.g. COMMUNITY_ACTIVE
        // 1, SUBMISSION_LIMIT 3 and PROJECT_ID NULL give communityActive true, submissionLimit 3
        // and projectId null.
        Phase entity = new Phase(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // projectAlias
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phaseStage
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // displayName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // submissionUploadComponent
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // basePhaseCode
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // phaseCategory
            cursor.getShort(offset + 9) != 0, // communityActive
            cursor.getShort(offset + 10) != 0, // canSubmit
            cursor.getShort(offset + 11) != 0, // wildcardsEnabled
            cursor.getInt(offset + 12), // submissionLimit
            cursor.getInt(offset + 13), // maxTextLength
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // json
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15) // projectId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Phase entity, int offset) {
        // Overwrites each column field of an existing instance; the cached project and its
        // resolved key stay as they were, so getProject reloads only if the new projectId differs.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProjectAlias(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhaseStage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDisplayName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSubmissionUploadComponent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBasePhaseCode(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPhaseCategory(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCommunityActive(cursor.getShort(offset + 9) != 0);
        entity.setCanSubmit(cursor.getShort(offset + 10) != 0);
        entity.setWildcardsEnabled(cursor.getShort(offset + 11) != 0);
        entity.setSubmissionLimit(cursor.getInt(offset + 12));
        entity.setMaxTextLength(cursor.getInt(offset + 13));
        entity.setJson(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setProjectId(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Phase entity, long rowId) {
        // rowId is the id SQLite gave the new row; putting it into the entity lets later updates,
        // deletes and getKey find it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Phase entity) {
        // A null entity and one not yet inserted both give a null key.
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
    
    /** Internal query to resolve the "phases" to-many relationship of Project. */
    public List<Phase> _queryProject_Phases(Long projectId) {
        synchronized (this) {
            // The first caller builds the query while holding this DAO's lock, so two threads
            // cannot both build it; eq(null) only creates the placeholder that setParameter fills
            // below.
            if (project_PhasesQuery == null) {
                QueryBuilder<Phase> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ProjectId.eq(null));
                // Phases come back ordered by ascending id.
                queryBuilder.orderAsc(Properties.Id);
                project_PhasesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own instance, so setting its parameter
        // cannot change the value another thread is using.
        Query<Phase> query = project_PhasesQuery.forCurrentThread();
        query.setParameter(0, projectId);
        return query.list();
    }

}
