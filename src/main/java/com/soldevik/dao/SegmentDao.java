/*
 * Maps Segment objects to the 13-column SEGMENT table for greenDAO's AbstractDao and supplies the
 * query that lists one video's segments. Each Properties ordinal is the column's position in
 * createTable and its cursor offset in readEntity, and one less than its bind index in bindValues.
 * Entities it attaches receive the session this DAO was built with, which enables Segment.delete
 * and update. _queryVideo_Segments builds its query once and reuses it, giving each thread its own
 * copy before setting the video id.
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
 * DAO for table SEGMENT.
*/
public class SegmentDao extends AbstractDao<Segment, Long> {

    /**
     * Same name as in the create and drop SQL, which write it out separately.
     */
    public static final String TABLENAME = "SEGMENT";

    /**
     * Properties of entity Segment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property TransitionType = new Property(2, String.class, "transitionType", false, "TRANSITION_TYPE");
        /**
         * The timing fields are primitive ints, so their columns are NOT NULL and an unset value
         * is saved as 0.
         */
        public final static Property StartTimeMillis = new Property(3, int.class, "startTimeMillis", false, "START_TIME_MILLIS");
        public final static Property EndTimeMillis = new Property(4, int.class, "endTimeMillis", false, "END_TIME_MILLIS");
        public final static Property TotalDuration = new Property(5, int.class, "totalDuration", false, "TOTAL_DURATION");
        public final static Property TransitionDuration = new Property(6, int.class, "transitionDuration", false, "TRANSITION_DURATION");
        public final static Property Bumper = new Property(7, boolean.class, "bumper", false, "BUMPER");
        public final static Property Mute = new Property(8, boolean.class, "mute", false, "MUTE");
        public final static Property Rotate = new Property(9, int.class, "rotate", false, "ROTATE");
        public final static Property VideoWidth = new Property(10, int.class, "videoWidth", false, "VIDEO_WIDTH");
        public final static Property VideoHeight = new Property(11, int.class, "videoHeight", false, "VIDEO_HEIGHT");
        /**
         * Nullable foreign key to the owning Video; _queryVideo_Segments filters on this column.
         */
        public final static Property VideoId = new Property(12, Long.class, "videoId", false, "VIDEO_ID");
    };

    /**
     * Null when the one-argument constructor was used; attached segments then get no session, and
     * their delete and update throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Query template for the video-to-segments lookup, built lazily on first use and then shared;
     * it is created under this DAO's lock.
     */
    private Query<Segment> video_SegmentsQuery;

    public SegmentDao(DaoConfig config) {
        super(config);
    }
    
    public SegmentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VIDEO_ID has no NOT NULL constraint, so a segment row can exist without a video; all
        // primitive-backed columns are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SEGMENT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FILENAME' TEXT," + // 1: filename
                "'TRANSITION_TYPE' TEXT," + // 2: transitionType
                "'START_TIME_MILLIS' INTEGER NOT NULL ," + // 3: startTimeMillis
                "'END_TIME_MILLIS' INTEGER NOT NULL ," + // 4: endTimeMillis
                "'TOTAL_DURATION' INTEGER NOT NULL ," + // 5: totalDuration
                "'TRANSITION_DURATION' INTEGER NOT NULL ," + // 6: transitionDuration
                "'BUMPER' INTEGER NOT NULL ," + // 7: bumper
                "'MUTE' INTEGER NOT NULL ," + // 8: mute
                "'ROTATE' INTEGER NOT NULL ," + // 9: rotate
                "'VIDEO_WIDTH' INTEGER NOT NULL ," + // 10: videoWidth
                "'VIDEO_HEIGHT' INTEGER NOT NULL ," + // 11: videoHeight
                "'VIDEO_ID' INTEGER);"); // 12: videoId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is not an error; with false SQLite raises one.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SEGMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Segment entity) {
        // Resets all 13 parameters to NULL, so a null id, filename, transitionType or videoId is
        // written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(2, filename);
        }
 
        String transitionType = entity.getTransitionType();
        if (transitionType != null) {
            stmt.bindString(3, transitionType);
        }
        stmt.bindLong(4, entity.getStartTimeMillis());
        stmt.bindLong(5, entity.getEndTimeMillis());
        stmt.bindLong(6, entity.getTotalDuration());
        stmt.bindLong(7, entity.getTransitionDuration());
        // true and false become 1 and 0, read back with getShort(...) != 0.
        stmt.bindLong(8, entity.getBumper() ? 1L: 0L);
        stmt.bindLong(9, entity.getMute() ? 1L: 0L);
        stmt.bindLong(10, entity.getRotate());
        stmt.bindLong(11, entity.getVideoWidth());
        stmt.bindLong(12, entity.getVideoHeight());
 
        Long videoId = entity.getVideoId();
        if (videoId != null) {
            // videoId has ordinal 12 and bind index 13; indexes are always the ordinal plus one.
            stmt.bindLong(13, videoId);
        }
    }

    @Override
    protected void attachEntity(Segment entity) {
        // Lets the base class attach first, then hands the entity the session, which gives it its
        // own SegmentDao reference for delete and update.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset; a NULL id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Segment readEntity(Cursor cursor, int offset) {
        // Reads the 13 columns from offset to offset+12 in Properties order. isNull guards only
        // the nullable columns; the others are NOT NULL and are read directly.
        Segment entity = new Segment(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filename
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // transitionType
            cursor.getInt(offset + 3), // startTimeMillis
            cursor.getInt(offset + 4), // endTimeMillis
            cursor.getInt(offset + 5), // totalDuration
            cursor.getInt(offset + 6), // transitionDuration
            cursor.getShort(offset + 7) != 0, // bumper
            cursor.getShort(offset + 8) != 0, // mute
            cursor.getInt(offset + 9), // rotate
            cursor.getInt(offset + 10), // videoWidth
            cursor.getInt(offset + 11), // videoHeight
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // videoId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Segment entity, int offset) {
        // Overwrites every stored field of an existing Segment, id included. The video object
        // cached by setVideo is not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTransitionType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTimeMillis(cursor.getInt(offset + 3));
        entity.setEndTimeMillis(cursor.getInt(offset + 4));
        entity.setTotalDuration(cursor.getInt(offset + 5));
        entity.setTransitionDuration(cursor.getInt(offset + 6));
        entity.setBumper(cursor.getShort(offset + 7) != 0);
        entity.setMute(cursor.getShort(offset + 8) != 0);
        entity.setRotate(cursor.getInt(offset + 9));
        entity.setVideoWidth(cursor.getInt(offset + 10));
        entity.setVideoHeight(cursor.getInt(offset + 11));
        entity.setVideoId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Segment entity, long rowId) {
        // Writes the SQLite-assigned row id back, so the entity's id and getKey match the stored
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Segment entity) {
        // Returns null for a null entity or for one without an id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets AbstractDao write changed Segment objects back with update, which
        // Segment.update relies on.
        return true;
    }
    
    /** Internal query to resolve the "segments" to-many relationship of Video. */
    public List<Segment> _queryVideo_Segments(Long videoId) {
        // The lock ensures only one thread builds the shared query; later calls find it set and
        // skip the body.
        synchronized (this) {
            if (video_SegmentsQuery == null) {
                QueryBuilder<Segment> queryBuilder = queryBuilder();
                // eq(null) only creates a parameter slot in the WHERE clause; the actual video id
                // is supplied on each call through setParameter(0, ...).
                queryBuilder.where(Properties.VideoId.eq(null));
                queryBuilder.orderAsc(Properties.Id);
                video_SegmentsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter here does not change a query another thread is running.
        Query<Segment> query = video_SegmentsQuery.forCurrentThread();
        query.setParameter(0, videoId);
        // Runs the query and returns every matching Segment, or an empty list when the video has
        // none.
        return query.list();
    }

}
