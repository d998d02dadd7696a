// Stand-in for the ActiveAndroid library (com.activeandroid), written from its callers in this app.
// It opens the SQLite database that Model and the Delete query use.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            sDatabase = context.getApplicationContext().openOrCreateDatabase("activeandroid.db",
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
