// Stand-in for the ActiveAndroid library (com.activeandroid), written from its callers in this app.
// It opens the SQLite database that Model and the Delete query use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    static final String DATABASE_NAME = "activeandroid.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        if (sDatabase == null || !sDatabase.isOpen() || !sDatabase.getPath().equals(path)) {
            sDatabase = context.getApplicationContext().openOrCreateDatabase(DATABASE_NAME,
                    Context.MODE_PRIVATE, null);
        }
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() has not been called");
        }
        return sDatabase;
    }
}
