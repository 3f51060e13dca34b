/*
 * Maps Project objects to rows of the PROJECT SQLite table for greenDAO's AbstractDao, which calls
 * the hooks here when it inserts, updates, loads and keys entities. Properties gives each of the
 * 34 columns an ordinal. That ordinal is also the column's position in createTable and its cursor
 * offset in readEntity, and one less than its bind index in bindValues, so all four must change
 * together. Booleans are stored as 0 or 1 integers, dates as milliseconds since the epoch, and
 * null object fields as NULL. Entities loaded through a session-aware instance are handed that
 * session in attachEntity.
 */
package com.soldevik.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PROJECT.
*/
public class ProjectDao extends AbstractDao<Project, Long> {

    /**
     * Table name for queries; the create and drop SQL below spell it out separately, so a rename
     * has to touch both places.
     */
    public static final String TABLENAME = "PROJECT";

    /**
     * Properties of entity Project.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag) and maps to the _id column. The other
         * properties use false and name their column after the field in upper case with
         * underscores between words, e.g. ndaDocument becomes NDA_DOCUMENT.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NdaDocument = new Property(1, String.class, "ndaDocument", false, "NDA_DOCUMENT");
        /**
         * Declared as primitive boolean, so its column is NOT NULL and an unset field is saved as
         * 0 (false).
         */
        public final static Property NdaAccepted = new Property(2, boolean.class, "ndaAccepted", false, "NDA_ACCEPTED");
        public final static Property ProjectType = new Property(3, String.class, "projectType", false, "PROJECT_TYPE");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Objectives = new Property(5, String.class, "objectives", false, "OBJECTIVES");
        public final static Property Details = new Property(6, String.class, "details", false, "DETAILS");
        public final static Property Requirements = new Property(7, String.class, "requirements", false, "REQUIREMENTS");
        public final static Property SubType = new Property(8, String.class, "subType", false, "SUB_TYPE");
        public final static Property ParticipationCodeUsed = new Property(9, boolean.class, "participationCodeUsed", false, "PARTICIPATION_CODE_USED");
        public final static Property Upcoming = new Property(10, boolean.class, "upcoming", false, "UPCOMING");
        public final static Property Gig = new Property(11, boolean.class, "gig", false, "GIG");
        /**
         * Date property: stored as a nullable INTEGER of epoch milliseconds, not as text.
         */
        public final static Property EndDateTime = new Property(12, java.util.Date.class, "endDateTime", false, "END_DATE_TIME");
        public final static Property LeftField = new Property(13, boolean.class, "leftField", false, "LEFT_FIELD");
        public final static Property SlideUrl = new Property(14, String.class, "slideUrl", false, "SLIDE_URL");
        public final static Property SquareSlideUrl = new Property(15, String.class, "squareSlideUrl", false, "SQUARE_SLIDE_URL");
        public final static Property Alias = new Property(16, String.class, "alias", false, "ALIAS");
        public final static Property Synopsis = new Property(17, String.class, "synopsis", false, "SYNOPSIS");
        public final static Property LeftFieldText = new Property(18, String.class, "leftFieldText", false, "LEFT_FIELD_TEXT");
        public final static Property GeoRestriction = new Property(19, String.class, "geoRestriction", false, "GEO_RESTRICTION");
        public final static Property Name = new Property(20, String.class, "name", false, "NAME");
        public final static Property StartDate = new Property(21, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property Subscribed = new Property(22, boolean.class, "subscribed", false, "SUBSCRIBED");
        /**
         * Primitive int properties like this one map to NOT NULL columns; a Java int cannot hold
         * null, so an unset value is saved as 0.
         */
        public final static Property AgeRestriction = new Property(23, int.class, "ageRestriction", false, "AGE_RESTRICTION");
        public final static Property PrizePurse = new Property(24, int.class, "prizePurse", false, "PRIZE_PURSE");
        public final static Property CustomPrize = new Property(25, String.class, "customPrize", false, "CUSTOM_PRIZE");
        public final static Property BumperRequired = new Property(26, boolean.class, "bumperRequired", false, "BUMPER_REQUIRED");
        public final static Property Hash = new Property(27, String.class, "hash", false, "HASH");
        public final static Property TagPosition = new Property(28, int.class, "tagPosition", false, "TAG_POSITION");
        public final static Property TagSection = new Property(29, String.class, "tagSection", false, "TAG_SECTION");
        public final static Property TagUpdated = new Property(30, boolean.class, "tagUpdated", false, "TAG_UPDATED");
        public final static Property Tag = new Property(31, int.class, "tag", false, "TAG");
        public final static Property Tag2 = new Property(32, int.class, "tag2", false, "TAG2");
        /**
         * Last ordinal, 33. A column appended after it would take ordinal 34, cursor offset 34 and
         * bind index 35.
         */
        public final static Property CurrentPhaseId = new Property(33, Long.class, "currentPhaseId", false, "CURRENT_PHASE_ID");
    };

    /**
     * Set only by the two-argument constructor and handed to each entity in attachEntity; with the
     * one-argument constructor it stays null and entities receive a null session.
     */
    private DaoSession daoSession;

    public ProjectDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'PROJECT' (...) and
        // does nothing when the table exists; with false SQLite raises an error on an existing
        // table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals; object-typed fields get nullable
        // columns and primitive fields NOT NULL ones. An INTEGER PRIMARY KEY column aliases
        // SQLite's rowid, so inserting a NULL _id gets a fresh row id.
        db.execSQL("CREATE TABLE " + constraint + "'PROJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NDA_DOCUMENT' TEXT," + // 1: ndaDocument
                "'NDA_ACCEPTED' INTEGER NOT NULL ," + // 2: ndaAccepted
                "'PROJECT_TYPE' TEXT," + // 3: projectType
                "'DESCRIPTION' TEXT," + // 4: description
                "'OBJECTIVES' TEXT," + // 5: objectives
                "'DETAILS' TEXT," + // 6: details
                "'REQUIREMENTS' TEXT," + // 7: requirements
                "'SUB_TYPE' TEXT," + // 8: subType
                "'PARTICIPATION_CODE_USED' INTEGER NOT NULL ," + // 9: participationCodeUsed
                "'UPCOMING' INTEGER NOT NULL ," + // 10: upcoming
                "'GIG' INTEGER NOT NULL ," + // 11: gig
                "'END_DATE_TIME' INTEGER," + // 12: endDateTime
                "'LEFT_FIELD' INTEGER NOT NULL ," + // 13: leftField
                "'SLIDE_URL' TEXT," + // 14: slideUrl
                "'SQUARE_SLIDE_URL' TEXT," + // 15: squareSlideUrl
                "'ALIAS' TEXT," + // 16: alias
                "'SYNOPSIS' TEXT," + // 17: synopsis
                "'LEFT_FIELD_TEXT' TEXT," + // 18: leftFieldText
                "'GEO_RESTRICTION' TEXT," + // 19: geoRestriction
                "'NAME' TEXT," + // 20: name
                "'START_DATE' INTEGER," + // 21: startDate
                "'SUBSCRIBED' INTEGER NOT NULL ," + // 22: subscribed
                "'AGE_RESTRICTION' INTEGER NOT NULL ," + // 23: ageRestriction
                "'PRIZE_PURSE' INTEGER NOT NULL ," + // 24: prizePurse
                "'CUSTOM_PRIZE' TEXT," + // 25: customPrize
                "'BUMPER_REQUIRED' INTEGER NOT NULL ," + // 26: bumperRequired
                "'HASH' TEXT," + // 27: hash
                "'TAG_POSITION' INTEGER NOT NULL ," + // 28: tagPosition
                "'TAG_SECTION' TEXT," + // 29: tagSection
                "'TAG_UPDATED' INTEGER NOT NULL ," + // 30: tagUpdated
                "'TAG' INTEGER NOT NULL ," + // 31: tag
                "'TAG2' INTEGER NOT NULL ," + // 32: tag2
                "'CURRENT_PHASE_ID' INTEGER);"); // 33: currentPhaseId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists false makes SQLite raise an error when the table is absent; true turns that
        // case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PROJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Project entity) {
        // clearBindings resets every parameter to NULL. Any null field skipped below is therefore
        // written as NULL rather than keeping a value left over from an earlier binding on the
        // same statement.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one more than the ordinal: id (ordinal 0) goes to index 1,
        // ndaDocument (1) to index 2, up to currentPhaseId (33) at 34. A null id stays NULL, which
        // lets SQLite assign the row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ndaDocument = entity.getNdaDocument();
        if (ndaDocument != null) {
            stmt.bindString(2, ndaDocument);
        }
        // true is stored as 1 and false as 0, matching the getShort(...) != 0 test used when
        // reading.
        stmt.bindLong(3, entity.getNdaAccepted() ? 1L: 0L);
 
        String projectType = entity.getProjectType();
        if (projectType != null) {
            stmt.bindString(4, projectType);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String objectives = entity.getObjectives();
        if (objectives != null) {
            stmt.bindString(6, objectives);
        }
 
        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(7, details);
        }
 
        String requirements = entity.getRequirements();
        if (requirements != null) {
            stmt.bindString(8, requirements);
        }
 
        String subType = entity.getSubType();
        if (subType != null) {
            stmt.bindString(9, subType);
        }
        stmt.bindLong(10, entity.getParticipationCodeUsed() ? 1L: 0L);
        stmt.bindLong(11, entity.getUpcoming() ? 1L: 0L);
        stmt.bindLong(12, entity.getGig() ? 1L: 0L);
 
        java.util.Date endDateTime = entity.getEndDateTime();
        if (endDateTime != null) {
            // The Date is stored as getTime(), milliseconds since the epoch. A date 1500 ms after
            // the epoch is stored as 1500 and read back as new Date(1500).
            stmt.bindLong(13, endDateTime.getTime());
        }
        stmt.bindLong(14, entity.getLeftField() ? 1L: 0L);
 
        String slideUrl = entity.getSlideUrl();
        if (slideUrl != null) {
            stmt.bindString(15, slideUrl);
        }
 
        String squareSlideUrl = entity.getSquareSlideUrl();
        if (squareSlideUrl != null) {
            stmt.bindString(16, squareSlideUrl);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(17, alias);
        }
 
        String synopsis = entity.getSynopsis();
        if (synopsis != null) {
            stmt.bindString(18, synopsis);
        }
 
        String leftFieldText = entity.getLeftFieldText();
        if (leftFieldText != null) {
            stmt.bindString(19, leftFieldText);
        }
 
        String geoRestriction = entity.getGeoRestriction();
        if (geoRestriction != null) {
            stmt.bindString(20, geoRestriction);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(21, name);
        }
 
        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(22, startDate.getTime());
        }
        stmt.bindLong(23, entity.getSubscribed() ? 1L: 0L);
        // int getters widen to long for bindLong. NOT NULL columns like this are always bound,
        // never left NULL.
        stmt.bindLong(24, entity.getAgeRestriction());
        stmt.bindLong(25, entity.getPrizePurse());
 
        String customPrize = entity.getCustomPrize();
        if (customPrize != null) {
            stmt.bindString(26, customPrize);
        }
        stmt.bindLong(27, entity.getBumperRequired() ? 1L: 0L);
 
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(28, hash);
        }
        stmt.bindLong(29, entity.getTagPosition());
 
        String tagSection = entity.getTagSection();
        if (tagSection != null) {
            stmt.bindString(30, tagSection);
        }
        stmt.bindLong(31, entity.getTagUpdated() ? 1L: 0L);
        stmt.bindLong(32, entity.getTag());
        stmt.bindLong(33, entity.getTag2());
 
        Long currentPhaseId = entity.getCurrentPhaseId();
        if (currentPhaseId != null) {
            // A null currentPhaseId is left as NULL; its column has no NOT NULL constraint.
            stmt.bindLong(34, currentPhaseId);
        }
    }

    /**
     * After the base class's own attach step, this hands the entity the session this DAO was built
     * with. That session is null when the one-argument constructor was used.
     */
    @Override
    protected void attachEntity(Project entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, which is the first column of this entity's block starting at
        // offset; the offset lets a cursor carry other columns before it. A NULL key yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Project readEntity(Cursor cursor, int offset) {
        // Builds a new Project from the 34 consecutive columns starting at offset, in Properties
        // order. Nullable columns are checked with isNull first, since getLong returns a primitive
        // that cannot be null. NOT NULL booleans become true for any non-zero value, and dates are
        // rebuilt from epoch milliseconds.
        Project entity = new Project(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ndaDocument
            cursor.getShort(offset + 2) != 0, // ndaAccepted
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // projectType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // objectives
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // details
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // requirements
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // subType
            cursor.getShort(offset + 9) != 0, // participationCodeUsed
            cursor.getShort(offset + 10) != 0, // upcoming
            cursor.getShort(offset + 11) != 0, // gig
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // endDateTime
            cursor.getShort(offset + 13) != 0, // leftField
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // slideUrl
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // squareSlideUrl
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // alias
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // synopsis
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // leftFieldText
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // geoRestriction
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // name
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)), // startDate
            cursor.getShort(offset + 22) != 0, // subscribed
            cursor.getInt(offset + 23), // ageRestriction
            cursor.getInt(offset + 24), // prizePurse
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // customPrize
            cursor.getShort(offset + 26) != 0, // bumperRequired
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // hash
            cursor.getInt(offset + 28), // tagPosition
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // tagSection
            cursor.getShort(offset + 30) != 0, // tagUpdated
            cursor.getInt(offset + 31), // tag
            cursor.getInt(offset + 32), // tag2
            cursor.isNull(offset + 33) ? null : cursor.getLong(offset + 33) // currentPhaseId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Project entity, int offset) {
        // Uses the same column mapping as the constructor-based readEntity, but writes into an
        // existing Project through its setters. Every field, id included, is overwritten with the
        // row's values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNdaDocument(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNdaAccepted(cursor.getShort(offset + 2) != 0);
        entity.setProjectType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setObjectives(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDetails(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRequirements(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSubType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setParticipationCodeUsed(cursor.getShort(offset + 9) != 0);
        entity.setUpcoming(cursor.getShort(offset + 10) != 0);
        entity.setGig(cursor.getShort(offset + 11) != 0);
        entity.setEndDateTime(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setLeftField(cursor.getShort(offset + 13) != 0);
        entity.setSlideUrl(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSquareSlideUrl(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAlias(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSynopsis(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLeftFieldText(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setGeoRestriction(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setName(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setStartDate(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
        entity.setSubscribed(cursor.getShort(offset + 22) != 0);
        entity.setAgeRestriction(cursor.getInt(offset + 23));
        entity.setPrizePurse(cursor.getInt(offset + 24));
        entity.setCustomPrize(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setBumperRequired(cursor.getShort(offset + 26) != 0);
        entity.setHash(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setTagPosition(cursor.getInt(offset + 28));
        entity.setTagSection(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setTagUpdated(cursor.getShort(offset + 30) != 0);
        entity.setTag(cursor.getInt(offset + 31));
        entity.setTag2(cursor.getInt(offset + 32));
        entity.setCurrentPhaseId(cursor.isNull(offset + 33) ? null : cursor.getLong(offset + 33));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Project entity, long rowId) {
        // Stores the row id SQLite assigned on insert back into the entity, so its id matches the
        // row from then on. For example, inserting with a null id into an empty table writes back
        // 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Project entity) {
        // Returns null both for a null entity and for one whose id has not been set yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True tells AbstractDao that Project rows may be changed and written back with update.
        return true;
    }
    
}
