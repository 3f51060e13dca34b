/*
 * Maps ProjectAsset objects to and from the PROJECT_ASSET table for greenDAO's AbstractDao and
 * answers Project's "projectAssets" list through _queryProject_ProjectAssets. The Properties
 * ordinals 0 to 5 fix the column order used by createTable and the cursor offsets, and, plus one,
 * the bind indexes. The DaoSession from the two-argument constructor is handed to each entity in
 * attachEntity so ProjectAsset.delete can work. The relation query is built once under the DAO's
 * lock and then used through a per-thread instance.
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
 * DAO for table PROJECT_ASSET.
*/
public class ProjectAssetDao extends AbstractDao<ProjectAsset, Long> {

    public static final String TABLENAME = "PROJECT_ASSET";

    /**
     * Properties of entity ProjectAsset.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal doubles as cursor offset and the bind index is one more: Url is ordinal 2, read
         * at offset + 2 and bound to parameter 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property ForMobile = new Property(4, boolean.class, "forMobile", false, "FOR_MOBILE");
        public final static Property ProjectId = new Property(5, Long.class, "projectId", false, "PROJECT_ID");
    };

    /**
     * Null when the one-argument constructor was used, which leaves attached entities without a
     * session.
     */
    private DaoSession daoSession;

    private Query<ProjectAsset> project_ProjectAssetsQuery;

    public ProjectAssetDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectAssetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this gives "CREATE TABLE IF NOT EXISTS 'PROJECT_ASSET' (", so
        // repeating it on an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // FOR_MOBILE is NOT NULL because its field is a primitive boolean; the other columns
        // accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'PROJECT_ASSET' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DESCRIPTION' TEXT," + // 1: description
                "'URL' TEXT," + // 2: url
                "'TYPE' TEXT," + // 3: type
                "'FOR_MOBILE' INTEGER NOT NULL ," + // 4: forMobile
                "'PROJECT_ID' INTEGER);"); // 5: projectId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PROJECT_ASSET'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectAsset entity) {
        // Starts from cleared bindings so null fields skipped below are written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        // forMobile is bound on every call, as 1 or 0, since a primitive has no null case.
        stmt.bindLong(5, entity.getForMobile() ? 1L: 0L);
 
        Long projectId = entity.getProjectId();
        if (projectId != null) {
            // Without this bind PROJECT_ID stays NULL, and the asset matches no
            // _queryProject_ProjectAssets call with a non-null id.
            stmt.bindLong(6, projectId);
        }
    }

    @Override
    protected void attachEntity(ProjectAsset entity) {
        // Base attach first, then the session, so the entity's delete reaches this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ProjectAsset readEntity(Cursor cursor, int offset) {
        // NULL text and key columns become null fields; FOR_MOBILE is read as a short and any
        // nonzero value gives true, so 1 maps to true and 0 to false.
        ProjectAsset entity = new ProjectAsset(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getShort(offset + 4) != 0, // forMobile
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // projectId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ProjectAsset entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setForMobile(cursor.getShort(offset + 4) != 0);
        entity.setProjectId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ProjectAsset entity, long rowId) {
        // Stores the row id SQLite assigned on insert, so the in-memory entity carries the key its
        // row got.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ProjectAsset entity) {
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
    
    /** Internal query to resolve the "projectAssets" to-many relationship of Project. */
    public List<ProjectAsset> _queryProject_ProjectAssets(Long projectId) {
        synchronized (this) {
            // Built on first use while holding this DAO's lock; eq(null) marks parameter 0, filled
            // per call below, and orderAsc sorts results by ascending id.
            if (project_ProjectAssetsQuery == null) {
                QueryBuilder<ProjectAsset> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ProjectId.eq(null));
                queryBuilder.orderAsc(Properties.Id);
                project_ProjectAssetsQuery = queryBuilder.build();
            }
        }
        // The per-thread instance keeps one thread's projectId from overwriting another's before
        // list runs.
        Query<ProjectAsset> query = project_ProjectAssetsQuery.forCurrentThread();
        query.setParameter(0, projectId);
        return query.list();
    }

}
