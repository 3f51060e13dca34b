/*
 * Migrates the app's SQLite schema when the stored version differs from the one the DAO layer
 * expects. onUpgrade matches the exact old and new version pair and runs a fixed chain of step
 * methods in ascending order, because each step assumes the schema the previous one left. The
 * 9-to-10 step adds the project section table. The 10-to-12 step rebuilds SUBMISSION and keeps
 * only draft rows. The 12-to-13 step recreates four project tables empty. Any other pair wipes
 * every table and rebuilds from scratch through onCreate.
 */
package com.soldevik;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.soldevik.dao.CurrentPhaseDao;
import com.soldevik.dao.DaoMaster;
import com.soldevik.dao.PhaseDao;
import com.soldevik.dao.ProjectAssetDao;
import com.soldevik.dao.ProjectDao;
import com.soldevik.dao.ProjectSectionDao;
import com.soldevik.dao.SubmissionDao;

public class SoldevikSQLiteOpenHelper extends DaoMaster.OpenHelper {


    private static final String TAG = SoldevikSQLiteOpenHelper.class.getSimpleName();

    public SoldevikSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only these exact pairs keep data; for example, 10 to 13 runs the 10-to-12 step and then
        // the 12-to-13 step, in that order.
        if(oldVersion == 9 && newVersion == 12) {
            upgradeFrom9To10(db);
            upgradeFrom10To12(db);
        }
        else if(oldVersion == 10 && newVersion == 12) {
            upgradeFrom10To12(db);
        }
        else if(oldVersion == 9 && newVersion == 13) {
            upgradeFrom9To10(db);
            upgradeFrom10To12(db);
            upgradeFrom12To13(db);
        }
        else if(oldVersion == 10 && newVersion == 13) {
            upgradeFrom10To12(db);
            upgradeFrom12To13(db);
        }
        else if(oldVersion == 12 && newVersion == 13) {
            upgradeFrom12To13(db);
        }
        else {
            // Reached for any unlisted pair, such as 11 to 13 or 9 to 11, and deletes every stored
            // row before the schema is rebuilt.
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    private void upgradeFrom9To10(SQLiteDatabase db) {
        // ifNotExists is true, so this step does not fail if the table is already present.
        ProjectSectionDao.createTable(db, true);
    }

    private void upgradeFrom10To12(SQLiteDatabase db) {

        try {
            db.beginTransaction();
            // Renaming frees the SUBMISSION name so createTable can build the new layout, while
            // the old rows stay readable for the copy below.
            db.execSQL("ALTER TABLE SUBMISSION RENAME TO TEMP_TABLE_NAME;");
            SubmissionDao.createTable(db, true);
            // Only rows whose CACHE_TYPE equals the DRAFT ordinal are copied and all others are
            // discarded; ordinal() follows the enum's declaration order, so reordering that enum
            // changes which rows survive.
            db.execSQL("INSERT INTO SUBMISSION "+
                    "(_id, SPONSOR_LOGO_URL, SUBMIT_DATE, " +
                    "PHASE_SUBMISSION_END_DATE, PHASE_CODE, " +
                    "PHASE_NAME, PHASE_CATEGORY, THUMBNAIL, " +
                    "VIDEO_URL, TITLE, TEXT, POINTS, AWARD, " +
                    "STATUS, PROJECT_ALIAS, CODE, ATTRIBUTES_STRING, " +
                    "ACTIVE, DELETED, AVATAR_PATH, FULL_NAME, CACHE_TYPE, " +
                    "TAG, TAG2) "+
                    "SELECT  _id, SPONSOR_LOGO_URL, SUBMIT_DATE, " +
                    "PHASE_SUBMISSION_END_DATE, PHASE_CODE, " +
                    "PHASE_NAME, PHASE_CATEGORY, THUMBNAIL, " +
                    "VIDEO_URL, TITLE, TEXT, POINTS, AWARD, " +
                    "STATUS, PROJECT_ALIAS, CODE, ATTRIBUTES_STRING, " +
                    "ACTIVE, DELETED, AVATAR_PATH, FULL_NAME, CACHE_TYPE, " +
                    "TAG, TAG2 " +
                    "FROM TEMP_TABLE_NAME " +
                    "WHERE CACHE_TYPE = "+
                            DataManager.SubmissionCacheType.DRAFT.ordinal() +";");
            db.execSQL("DROP TABLE TEMP_TABLE_NAME;");
            // Without this mark endTransaction rolls back, so a failing statement above leaves the
            // old SUBMISSION table untouched.
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
    }

    private void upgradeFrom12To13(SQLiteDatabase db) {
        // Each drop-and-create pair discards every cached row of that table rather than migrating
        // it.
        ProjectDao.dropTable(db, true);
        ProjectDao.createTable(db, true);

        CurrentPhaseDao.dropTable(db, true);
        CurrentPhaseDao.createTable(db, true);

        PhaseDao.dropTable(db, true);
        PhaseDao.createTable(db, true);

        ProjectAssetDao.dropTable(db, true);
        ProjectAssetDao.createTable(db, true);
    }
}
