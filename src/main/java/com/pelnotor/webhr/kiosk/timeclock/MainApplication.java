/*
 * Opens the employees database when the application starts, keeps one DaoSession for it, and lists
 * the React packages whose modules the host creates.
 */
package com.pelnotor.webhr.kiosk.timeclock;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.pelnotor.webhr.kiosk.timeclock.Modules.FingerPrintPackage;
import com.pelnotor.webhr.kiosk.timeclock.database.DaoMaster;
import com.pelnotor.webhr.kiosk.timeclock.database.DaoSession;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application {

    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // DevOpenHelper drops every table when the schema version rises, so stored employees are
        // lost on such an upgrade.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "employees-db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /**
     * null until onCreate has run.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }

    /** The React packages whose native modules the JavaScript side calls. */
    public List<ReactPackage> getPackages() {
        // The host creates the module at index 0 of this list, so order matters if packages are
        // added.
        return Collections.<ReactPackage>singletonList(new FingerPrintPackage());
    }
}
