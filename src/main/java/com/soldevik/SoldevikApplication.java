package com.soldevik;

import android.app.Application;
import android.os.Handler;

import com.soldevik.dao.DaoMaster;
import com.soldevik.dao.DaoSession;
import com.soldevik.service.ServiceHelper;
import com.soldevik.util.LogEventHelper;

/**
 * Owns the app-wide DataManager and ServiceHelper.
 */
public class SoldevikApplication extends Application {

    private static final String DATABASE_NAME = "soldevik-db";

    private static SoldevikApplication instance;

    private DataManager dataManager;
    private ServiceHelper serviceHelper;

    public static SoldevikApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: ResultKeeper and AuthManager read it when they are first used.
        instance = this;
        super.onCreate();

        SoldevikSQLiteOpenHelper helper = new SoldevikSQLiteOpenHelper(this, DATABASE_NAME, null);
        DaoSession daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
        dataManager = new DataManager(daoSession);

        // Created on the main thread, so results are delivered on the main looper.
        serviceHelper = new ServiceHelper(this, new Handler());
        LogEventHelper.init(this, serviceHelper);
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ServiceHelper getServiceHelper() {
        return serviceHelper;
    }
}
