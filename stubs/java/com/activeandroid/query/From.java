// Stand-in for the ActiveAndroid library (com.activeandroid), written from its callers in this app.
package com.activeandroid.query;

import com.activeandroid.Model;

public class From {

    private final Class<? extends Model> mTable;

    From(Class<? extends Model> table) {
        mTable = table;
    }

    public void execute() {
        Model.openTable(mTable).delete(Model.tableName(mTable), null, null);
    }
}
