/*
 * Sets up the database schema and hands out sessions for twelve entity DAOs. The static create and
 * drop methods go through every DAO table in a fixed order, and the OpenHelper subclasses call
 * them from the SQLiteOpenHelper lifecycle. The constructor registers each DAO class so the base
 * class builds the config map that newSession passes on to DaoSession. The usual order of use is
 * to open a database through a helper, wrap it in a DaoMaster, and then call newSession.
 */
package com.soldevik.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** Master of DAO (schema version 13): knows all DAOs. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * SQLiteOpenHelper is given this number, so raising it makes Android call onUpgrade on devices
     * that hold an older database; with DevOpenHelper that means every row is lost.
     */
    public static final int SCHEMA_VERSION = 13;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // The flag is passed unchanged to each DAO, so callers decide whether an existing table is
        // tolerated.
        ProjectSectionDao.createTable(db, ifNotExists);
        ProjectDao.createTable(db, ifNotExists);
        CurrentPhaseDao.createTable(db, ifNotExists);
        PhaseDao.createTable(db, ifNotExists);
        ProjectAssetDao.createTable(db, ifNotExists);
        SubmissionDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        NotificationTypeDao.createTable(db, ifNotExists);
        CacheRevisionDao.createTable(db, ifNotExists);
        EventDao.createTable(db, ifNotExists);
        VideoDao.createTable(db, ifNotExists);
        SegmentDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Mirrors createAllTables table for table, so a DAO added to one list must also be added
        // to the other.
        ProjectSectionDao.dropTable(db, ifExists);
        ProjectDao.dropTable(db, ifExists);
        CurrentPhaseDao.dropTable(db, ifExists);
        PhaseDao.dropTable(db, ifExists);
        ProjectAssetDao.dropTable(db, ifExists);
        SubmissionDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        NotificationTypeDao.dropTable(db, ifExists);
        CacheRevisionDao.dropTable(db, ifExists);
        EventDao.dropTable(db, ifExists);
        VideoDao.dropTable(db, ifExists);
        SegmentDao.dropTable(db, ifExists);
    }

    /**
     * Stays abstract because SQLiteOpenHelper requires onUpgrade and this class only supplies
     * onCreate.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Passes false because onCreate runs only for a database that has no schema version
            // yet, so no tables are expected.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String message = "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables";
            // ifExists is true so that a table missing from the old schema does not stop the drop,
            // and onCreate then rebuilds every table at SCHEMA_VERSION.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Every DAO has to be registered here, because DaoSession looks up and clones a config for
     * each one from daoConfigMap.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ProjectSectionDao.class);
        registerDaoClass(ProjectDao.class);
        registerDaoClass(CurrentPhaseDao.class);
        registerDaoClass(PhaseDao.class);
        registerDaoClass(ProjectAssetDao.class);
        registerDaoClass(SubmissionDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(NotificationTypeDao.class);
        registerDaoClass(CacheRevisionDao.class);
        registerDaoClass(EventDao.class);
        registerDaoClass(VideoDao.class);
        registerDaoClass(SegmentDao.class);
    }

    public DaoSession newSession() {
        // The Session scope keeps one cached instance per key for each entity type within the
        // returned session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // The caller picks the caching mode, and it is applied to every DAO config in the new
        // session.
        return new DaoSession(db, type, daoConfigMap);
    }

}
