// Stand-in for the modified ORMDroid library (com.roscopeco.ormdroid), written from its callers in
// this app. It opens the app's SQLite database, which Entity and Query use.
package com.roscopeco.ormdroid;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ORMDroidApplication extends Application {

    static final String DATABASE_NAME = "ormdroid.db";

    private static SQLiteDatabase sDatabase;

    public static void initialize(Context ctx) {
        if (sDatabase != null && sDatabase.isOpen()) {
            sDatabase.close();
        }
        sDatabase = ctx.getApplicationContext().openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    static SQLiteDatabase getDefaultDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ORMDroidApplication.initialize() has not been called");
        }
        return sDatabase;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(this);
    }
}
