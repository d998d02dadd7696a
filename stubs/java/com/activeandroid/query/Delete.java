// Stand-in for the ActiveAndroid library (com.activeandroid), written from its callers in this app:
// new Delete().from(Model.class).execute() deletes every row of that model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
