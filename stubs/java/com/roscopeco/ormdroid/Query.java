// Stand-in for the modified ORMDroid library (com.roscopeco.ormdroid), written from its callers in
// this app. eql() writes each value as a quoted SQL literal; where() turns every such literal back
// into a "?" with its value as a bind argument, so no value reaches the SQL text.
package com.roscopeco.ormdroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class Query<T extends Entity> {

    private final Class<T> mClass;
    private String mWhere;
    private final List<String> mArgs = new ArrayList<String>();

    Query(Class<T> clazz) {
        mClass = clazz;
    }

    public static String eql(String column, Object value) {
        if (value == null) {
            return column + " IS NULL";
        }
        String text = value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : value.toString();
        return column + " = '" + text.replace("'", "''") + "'";
    }

    public static String and(String... expressions) {
        return join(" AND ", expressions);
    }

    public static String or(String... expressions) {
        return join(" OR ", expressions);
    }

    private static String join(String operator, String... expressions) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < expressions.length; i++) {
            if (i > 0) sb.append(operator);
            sb.append(expressions[i]);
        }
        return sb.append(")").toString();
    }

    public Query<T> where(String expression) {
        StringBuilder sql = new StringBuilder();
        mArgs.clear();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i++);
            if (c != '\'') {
                sql.append(c);
                continue;
            }
            StringBuilder value = new StringBuilder();
            while (i < expression.length()) {
                char v = expression.charAt(i++);
                if (v == '\'') {
                    if (i < expression.length() && expression.charAt(i) == '\'') {
                        i++;
                    } else {
                        break;
                    }
                }
                value.append(v);
            }
            sql.append('?');
            mArgs.add(value.toString());
        }
        mWhere = sql.toString();
        return this;
    }

    public List<T> execute200OrderByIdDesc() {
        return execute(null, 0, "id DESC", "200");
    }

    public List<T> executeCheckpointOrderBySort(int aiId) {
        return execute("ai_id", aiId, "sort", null);
    }

    public List<T> executeOrderBySort(int sjaId) {
        return execute("sja_id", sjaId, "sort", null);
    }

    /**
     * The rows of the where clause, and also with the given column equal to the id when a column
     * is given.
     */
    private List<T> execute(String idColumn, int id, String orderBy, String limit) {
        String where = mWhere;
        List<String> args = new ArrayList<String>(mArgs);
        if (idColumn != null) {
            where = (where == null ? "" : "(" + where + ") AND ") + idColumn + " = ?";
            args.add(String.valueOf(id));
        }
        SQLiteDatabase db = Entity.openTable(mClass);
        List<T> result = new ArrayList<T>();
        Cursor cursor = db.query(Entity.tableName(mClass), null, where, args.toArray(new String[0]),
                null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add(Entity.load(mClass, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
