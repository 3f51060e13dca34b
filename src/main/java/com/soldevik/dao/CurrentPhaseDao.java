/*
 * Persists CurrentPhase entities in the CURRENT_PHASE table for greenDAO. createTable and
 * dropTable manage the table itself and are called by the schema upgrade code. The other methods
 * are callbacks of the base class: bindValues fills statements, readEntity and readKey rebuild
 * objects from cursor rows, and updateKeyAfterInsert hands back the generated id. All of them
 * share one column order: the Property ordinal, the createTable position, the bind index minus one
 * and the cursor offset step must match, so adding a column means changing each of them in step.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CURRENT_PHASE.
*/
public class CurrentPhaseDao extends AbstractDao<CurrentPhase, Long> {

    public static final String TABLENAME = "CURRENT_PHASE";

    /**
     * Properties of entity CurrentPhase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's ordinal is its column position: ordinal n is read at offset + n and
         * bound at index n + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CanSubmit = new Property(1, boolean.class, "canSubmit", false, "CAN_SUBMIT");
        public final static Property PhaseCategory = new Property(2, String.class, "phaseCategory", false, "PHASE_CATEGORY");
        public final static Property SubmissionDeadline = new Property(3, java.util.Date.class, "submissionDeadline", false, "SUBMISSION_DEADLINE");
        public final static Property PhaseCompleted = new Property(4, boolean.class, "phaseCompleted", false, "PHASE_COMPLETED");
        public final static Property StartDateTime = new Property(5, java.util.Date.class, "startDateTime", false, "START_DATE_TIME");
        public final static Property SubmissionActive = new Property(6, boolean.class, "submissionActive", false, "SUBMISSION_ACTIVE");
        public final static Property PhaseStage = new Property(7, String.class, "phaseStage", false, "PHASE_STAGE");
        public final static Property SubmissionOpens = new Property(8, java.util.Date.class, "submissionOpens", false, "SUBMISSION_OPENS");
        public final static Property WinnersAnnouncedDateTime = new Property(9, java.util.Date.class, "winnersAnnouncedDateTime", false, "WINNERS_ANNOUNCED_DATE_TIME");
        public final static Property PlannedStartDateTime = new Property(10, java.util.Date.class, "plannedStartDateTime", false, "PLANNED_START_DATE_TIME");
        public final static Property EndDateTime = new Property(11, java.util.Date.class, "endDateTime", false, "END_DATE_TIME");
        public final static Property SubmissionsVisible = new Property(12, boolean.class, "submissionsVisible", false, "SUBMISSIONS_VISIBLE");
        public final static Property Name = new Property(13, String.class, "name", false, "NAME");
        public final static Property Code = new Property(14, String.class, "code", false, "CODE");
        /**
         * SUBMISSION_LIMIT is the last column, ordinal 15, read at offset + 15 and bound at index
         * 16.
         */
        public final static Property SubmissionLimit = new Property(15, int.class, "submissionLimit", false, "SUBMISSION_LIMIT");
    };


    public CurrentPhaseDao(DaoConfig config) {
        super(config);
    }
    
    public CurrentPhaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing on an existing table, so that table's
        // columns are not changed to match this layout.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The columns for the primitive fields canSubmit, phaseCompleted, submissionActive,
        // submissionsVisible and submissionLimit are NOT NULL because the entity can never hold
        // null for them; every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'CURRENT_PHASE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CAN_SUBMIT' INTEGER NOT NULL ," + // 1: canSubmit
                "'PHASE_CATEGORY' TEXT," + // 2: phaseCategory
                "'SUBMISSION_DEADLINE' INTEGER," + // 3: submissionDeadline
                "'PHASE_COMPLETED' INTEGER NOT NULL ," + // 4: phaseCompleted
                "'START_DATE_TIME' INTEGER," + // 5: startDateTime
                "'SUBMISSION_ACTIVE' INTEGER NOT NULL ," + // 6: submissionActive
                "'PHASE_STAGE' TEXT," + // 7: phaseStage
                "'SUBMISSION_OPENS' INTEGER," + // 8: submissionOpens
                "'WINNERS_ANNOUNCED_DATE_TIME' INTEGER," + // 9: winnersAnnouncedDateTime
                "'PLANNED_START_DATE_TIME' INTEGER," + // 10: plannedStartDateTime
                "'END_DATE_TIME' INTEGER," + // 11: endDateTime
                "'SUBMISSIONS_VISIBLE' INTEGER NOT NULL ," + // 12: submissionsVisible
                "'NAME' TEXT," + // 13: name
                "'CODE' TEXT," + // 14: code
                "'SUBMISSION_LIMIT' INTEGER NOT NULL );"); // 15: submissionLimit
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS so that dropping a missing table does not raise an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CURRENT_PHASE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CurrentPhase entity) {
        // Clearing is needed because the statement is reused across entities; a null field skipped
        // below then binds as SQL NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite chooses the primary key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Booleans are written as 1 or 0; a true canSubmit binds 1 at index 2.
        stmt.bindLong(2, entity.getCanSubmit() ? 1L: 0L);
 
        String phaseCategory = entity.getPhaseCategory();
        if (phaseCategory != null) {
            stmt.bindString(3, phaseCategory);
        }
 
        java.util.Date submissionDeadline = entity.getSubmissionDeadline();
        if (submissionDeadline != null) {
            // Dates go in as epoch milliseconds from getTime(); a deadline of new Date(1500) binds
            // 1500 at index 4.
            stmt.bindLong(4, submissionDeadline.getTime());
        }
        stmt.bindLong(5, entity.getPhaseCompleted() ? 1L: 0L);
 
        java.util.Date startDateTime = entity.getStartDateTime();
        if (startDateTime != null) {
            stmt.bindLong(6, startDateTime.getTime());
        }
        stmt.bindLong(7, entity.getSubmissionActive() ? 1L: 0L);
 
        String phaseStage = entity.getPhaseStage();
        if (phaseStage != null) {
            stmt.bindString(8, phaseStage);
        }
 
        java.util.Date submissionOpens = entity.getSubmissionOpens();
        if (submissionOpens != null) {
            stmt.bindLong(9, submissionOpens.getTime());
        }
 
        java.util.Date winnersAnnouncedDateTime = entity.getWinnersAnnouncedDateTime();
        if (winnersAnnouncedDateTime != null) {
            stmt.bindLong(10, winnersAnnouncedDateTime.getTime());
        }
 
        java.util.Date plannedStartDateTime = entity.getPlannedStartDateTime();
        if (plannedStartDateTime != null) {
            stmt.bindLong(11, plannedStartDateTime.getTime());
        }
 
        java.util.Date endDateTime = entity.getEndDateTime();
        if (endDateTime != null) {
            stmt.bindLong(12, endDateTime.getTime());
        }
        stmt.bindLong(13, entity.getSubmissionsVisible() ? 1L: 0L);
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(14, name);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(15, code);
        }
        // submissionLimit is always bound because the int field cannot be null, which matches the
        // NOT NULL column.
        stmt.bindLong(16, entity.getSubmissionLimit());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it is read at offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CurrentPhase readEntity(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor, which lets a join place these
        // columns after others; at offset 4, name is read from column 17.
        CurrentPhase entity = new CurrentPhase(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // canSubmit
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phaseCategory
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // submissionDeadline
            cursor.getShort(offset + 4) != 0, // phaseCompleted
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startDateTime
            cursor.getShort(offset + 6) != 0, // submissionActive
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phaseStage
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // submissionOpens
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // winnersAnnouncedDateTime
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // plannedStartDateTime
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // endDateTime
            cursor.getShort(offset + 12) != 0, // submissionsVisible
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // name
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // code
            cursor.getInt(offset + 15) // submissionLimit
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CurrentPhase entity, int offset) {
        // Refills an existing object in place with the same per-column conversions as the
        // constructor path, so both readEntity methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Any nonzero stored value reads as true, so 1 becomes true and 0 becomes false, which
        // reverses the 1L or 0L binding.
        entity.setCanSubmit(cursor.getShort(offset + 1) != 0);
        entity.setPhaseCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // A NULL column gives a null Date; otherwise the stored milliseconds rebuild the Date, so
        // 1500 becomes new Date(1500).
        entity.setSubmissionDeadline(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setPhaseCompleted(cursor.getShort(offset + 4) != 0);
        entity.setStartDateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setSubmissionActive(cursor.getShort(offset + 6) != 0);
        entity.setPhaseStage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSubmissionOpens(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setWinnersAnnouncedDateTime(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setPlannedStartDateTime(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setEndDateTime(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setSubmissionsVisible(cursor.getShort(offset + 12) != 0);
        entity.setName(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCode(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        // getInt is read without a null check because the column is NOT NULL.
        entity.setSubmissionLimit(cursor.getInt(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CurrentPhase entity, long rowId) {
        // Copies the row id SQLite generated onto the entity, so an entity inserted with a null id
        // afterwards carries its real key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CurrentPhase entity) {
        // Returns null for a null entity, and also for an entity that was never inserted, whose id
        // is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class the entity may be changed in place, which allows its
        // id to be set after insert.
        return true;
    }
    
}
