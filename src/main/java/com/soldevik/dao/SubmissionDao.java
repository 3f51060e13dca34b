/*
 * Maps Submission objects to and from the SQLite table SUBMISSION for greenDAO's AbstractDao,
 * which calls these overrides when it inserts, updates, loads and deletes. The Properties
 * ordinals, the column order in createTable, the 1-based positions in bindValues and the cursor
 * offsets in both readEntity methods all follow one sequence, 0 to 25. A change to one of them has
 * to be repeated in all the others. Dates are stored as epoch milliseconds and booleans as 1 or 0.
 * Nullable fields are bound only when set, while primitive fields are bound unconditionally.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table SUBMISSION.
*/
public class SubmissionDao extends AbstractDao<Submission, Long> {

    /**
     * Must equal the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "SUBMISSION";

    /**
     * Properties of entity Submission.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index used in cursor offsets. The true flag marks this
         * as the primary key, and "_id" is the column it maps to.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SponsorLogoUrl = new Property(1, String.class, "sponsorLogoUrl", false, "SPONSOR_LOGO_URL");
        public final static Property SubmitDate = new Property(2, java.util.Date.class, "submitDate", false, "SUBMIT_DATE");
        public final static Property PhaseSubmissionEndDate = new Property(3, java.util.Date.class, "phaseSubmissionEndDate", false, "PHASE_SUBMISSION_END_DATE");
        public final static Property PhaseCode = new Property(4, String.class, "phaseCode", false, "PHASE_CODE");
        public final static Property PhaseName = new Property(5, String.class, "phaseName", false, "PHASE_NAME");
        public final static Property PhaseCategory = new Property(6, String.class, "phaseCategory", false, "PHASE_CATEGORY");
        public final static Property Thumbnail = new Property(7, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property VideoUrl = new Property(8, String.class, "videoUrl", false, "VIDEO_URL");
        public final static Property Title = new Property(9, String.class, "title", false, "TITLE");
        public final static Property Text = new Property(10, String.class, "text", false, "TEXT");
        public final static Property Points = new Property(11, double.class, "points", false, "POINTS");
        public final static Property Award = new Property(12, int.class, "award", false, "AWARD");
        public final static Property Status = new Property(13, String.class, "status", false, "STATUS");
        public final static Property ProjectAlias = new Property(14, String.class, "projectAlias", false, "PROJECT_ALIAS");
        public final static Property Code = new Property(15, String.class, "code", false, "CODE");
        public final static Property AttributesString = new Property(16, String.class, "attributesString", false, "ATTRIBUTES_STRING");
        public final static Property Active = new Property(17, boolean.class, "active", false, "ACTIVE");
        public final static Property Deleted = new Property(18, boolean.class, "deleted", false, "DELETED");
        public final static Property AvatarPath = new Property(19, String.class, "avatarPath", false, "AVATAR_PATH");
        public final static Property FullName = new Property(20, String.class, "fullName", false, "FULL_NAME");
        public final static Property CacheType = new Property(21, int.class, "cacheType", false, "CACHE_TYPE");
        public final static Property Tag = new Property(22, int.class, "tag", false, "TAG");
        public final static Property Tag2 = new Property(23, int.class, "tag2", false, "TAG2");
        public final static Property BaseSubmissionCode = new Property(24, String.class, "baseSubmissionCode", false, "BASE_SUBMISSION_CODE");
        public final static Property ContestType = new Property(25, String.class, "contestType", false, "CONTEST_TYPE");
    };

    public SubmissionDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed to the base class but not kept, because Submission has no relations or
     * active-entity methods that need it.
     */
    public SubmissionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS 'SUBMISSION' (...), so
        // running it against a database that already has the table succeeds instead of throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns, which is what lets readEntity read them without
        // an isNull check; INTEGER PRIMARY KEY makes _id the SQLite row id.
        db.execSQL("CREATE TABLE " + constraint + "'SUBMISSION' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SPONSOR_LOGO_URL' TEXT," + // 1: sponsorLogoUrl
                "'SUBMIT_DATE' INTEGER," + // 2: submitDate
                "'PHASE_SUBMISSION_END_DATE' INTEGER," + // 3: phaseSubmissionEndDate
                "'PHASE_CODE' TEXT," + // 4: phaseCode
                "'PHASE_NAME' TEXT," + // 5: phaseName
                "'PHASE_CATEGORY' TEXT," + // 6: phaseCategory
                "'THUMBNAIL' TEXT," + // 7: thumbnail
                "'VIDEO_URL' TEXT," + // 8: videoUrl
                "'TITLE' TEXT," + // 9: title
                "'TEXT' TEXT," + // 10: text
                "'POINTS' REAL NOT NULL ," + // 11: points
                "'AWARD' INTEGER NOT NULL ," + // 12: award
                "'STATUS' TEXT," + // 13: status
                "'PROJECT_ALIAS' TEXT," + // 14: projectAlias
                "'CODE' TEXT," + // 15: code
                "'ATTRIBUTES_STRING' TEXT," + // 16: attributesString
                "'ACTIVE' INTEGER NOT NULL ," + // 17: active
                "'DELETED' INTEGER NOT NULL ," + // 18: deleted
                "'AVATAR_PATH' TEXT," + // 19: avatarPath
                "'FULL_NAME' TEXT," + // 20: fullName
                "'CACHE_TYPE' INTEGER NOT NULL ," + // 21: cacheType
                "'TAG' INTEGER NOT NULL ," + // 22: tag
                "'TAG2' INTEGER NOT NULL ," + // 23: tag2
                "'BASE_SUBMISSION_CODE' TEXT," + // 24: baseSubmissionCode
                "'CONTEST_TYPE' TEXT);"); // 25: contestType
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBMISSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Submission entity) {
        // The statement may be reused for several entities, and a null field is handled by
        // skipping its bind; without clearing first, that skipped position would keep the previous
        // entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // An unbound id inserts NULL into the INTEGER PRIMARY KEY column, and SQLite then assigns
        // the next row id itself.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String sponsorLogoUrl = entity.getSponsorLogoUrl();
        if (sponsorLogoUrl != null) {
            stmt.bindString(2, sponsorLogoUrl);
        }
 
        // Converted with getTime, so a Date of 1000 ms after the epoch is stored as the integer
        // 1000.
        java.util.Date submitDate = entity.getSubmitDate();
        if (submitDate != null) {
            stmt.bindLong(3, submitDate.getTime());
        }
 
        java.util.Date phaseSubmissionEndDate = entity.getPhaseSubmissionEndDate();
        if (phaseSubmissionEndDate != null) {
            stmt.bindLong(4, phaseSubmissionEndDate.getTime());
        }
 
        String phaseCode = entity.getPhaseCode();
        if (phaseCode != null) {
            stmt.bindString(5, phaseCode);
        }
 
        String phaseName = entity.getPhaseName();
        if (phaseName != null) {
            stmt.bindString(6, phaseName);
        }
 
        String phaseCategory = entity.getPhaseCategory();
        if (phaseCategory != null) {
            stmt.bindString(7, phaseCategory);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(8, thumbnail);
        }
 
        String videoUrl = entity.getVideoUrl();
        if (videoUrl != null) {
            stmt.bindString(9, videoUrl);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(10, title);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(11, text);
        }
        // Bind positions are 1-based, one above the column index: points is column 11 and
        // therefore position 12, and award is column 12 at position 13.
        stmt.bindDouble(12, entity.getPoints());
        stmt.bindLong(13, entity.getAward());
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(14, status);
        }
 
        String projectAlias = entity.getProjectAlias();
        if (projectAlias != null) {
            stmt.bindString(15, projectAlias);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(16, code);
        }
 
        String attributesString = entity.getAttributesString();
        if (attributesString != null) {
            stmt.bindString(17, attributesString);
        }
        // true is bound as 1 and false as 0, matching the non-zero test in readEntity.
        stmt.bindLong(18, entity.getActive() ? 1L: 0L);
        stmt.bindLong(19, entity.getDeleted() ? 1L: 0L);
 
        String avatarPath = entity.getAvatarPath();
        if (avatarPath != null) {
            stmt.bindString(20, avatarPath);
        }
 
        String fullName = entity.getFullName();
        if (fullName != null) {
            stmt.bindString(21, fullName);
        }
        // The int fields widen to long for bindLong; reading them back with getInt is lossless
        // because they were ints to begin with.
        stmt.bindLong(22, entity.getCacheType());
        stmt.bindLong(23, entity.getTag());
        stmt.bindLong(24, entity.getTag2());
 
        String baseSubmissionCode = entity.getBaseSubmissionCode();
        if (baseSubmissionCode != null) {
            stmt.bindString(25, baseSubmissionCode);
        }
 
        String contestType = entity.getContestType();
        if (contestType != null) {
            stmt.bindString(26, contestType);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives a null key rather than 0, so a row without a key is not confused with
        // row 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Submission readEntity(Cursor cursor, int offset) {
        // The offset lets the Submission columns start partway through a wider cursor: each field
        // is read at offset plus its column index, so with offset 5, points comes from cursor
        // column 16. The NOT NULL columns are read directly, and a stored 0 in active or deleted
        // yields false.
        Submission entity = new Submission(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sponsorLogoUrl
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // submitDate
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // phaseSubmissionEndDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phaseCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // phaseName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phaseCategory
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // thumbnail
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // videoUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // title
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // text
            cursor.getDouble(offset + 11), // points
            cursor.getInt(offset + 12), // award
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // status
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // projectAlias
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // code
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // attributesString
            cursor.getShort(offset + 17) != 0, // active
            cursor.getShort(offset + 18) != 0, // deleted
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // avatarPath
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // fullName
            cursor.getInt(offset + 21), // cacheType
            cursor.getInt(offset + 22), // tag
            cursor.getInt(offset + 23), // tag2
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // baseSubmissionCode
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25) // contestType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Submission entity, int offset) {
        // Overwrites every field of the given object, including setting a field to null when its
        // column is NULL, so no value from the object's earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSponsorLogoUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSubmitDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPhaseSubmissionEndDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setPhaseCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhaseName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhaseCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setThumbnail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setVideoUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTitle(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setText(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // No isNull check here because the column is NOT NULL; a NULL would only be possible in a
        // table not created by createTable.
        entity.setPoints(cursor.getDouble(offset + 11));
        entity.setAward(cursor.getInt(offset + 12));
        entity.setStatus(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setProjectAlias(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCode(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAttributesString(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setActive(cursor.getShort(offset + 17) != 0);
        entity.setDeleted(cursor.getShort(offset + 18) != 0);
        entity.setAvatarPath(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setFullName(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCacheType(cursor.getInt(offset + 21));
        entity.setTag(cursor.getInt(offset + 22));
        entity.setTag2(cursor.getInt(offset + 23));
        entity.setBaseSubmissionCode(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setContestType(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Submission entity, long rowId) {
        // Writes the new row id into the object so later update or delete calls on it address that
        // row, and returns the same value as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Submission entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that a Submission's fields can be set in place, which
        // updateKeyAfterInsert and the three-argument readEntity do.
        return true;
    }
    
}
