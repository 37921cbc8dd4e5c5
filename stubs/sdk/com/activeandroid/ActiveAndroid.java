/*
 * Stand-in for ActiveAndroid (not served): a small ORM over Android's SQLite. It opens the
 * database named by the manifest's AA_DB_NAME meta-data and creates each model's table on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Unlike ActiveAndroid, which ignores a second initialize, this closes and reopens the
     * database and forgets every table already checked. AA_DB_VERSION is never read, so no
     * migration scripts run.
     */
    public static synchronized void initialize(Context context) {
        String name = "Application.db";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                name = info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        context.getDatabasePath(name).getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        TableInfo.reset();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
