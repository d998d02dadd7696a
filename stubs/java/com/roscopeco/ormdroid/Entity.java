// Stand-in for the modified ORMDroid library (com.roscopeco.ormdroid), written from its callers in
// this app. A model's columns are its non-static, non-transient fields of simple types; the int
// field "id" is the primary key. Entity is not Serializable, so a model that comes back from an
// Intent extra is transient again until the caller calls setTransient(false).
package com.roscopeco.ormdroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class Entity {

    private boolean mTransient = true;

    public static <T extends Entity> Query<T> query(Class<T> clazz) {
        return new Query<T>(clazz);
    }

    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }

    public int save() {
        SQLiteDatabase db = openTable(getClass());
        ContentValues values = new ContentValues();
        for (Field field : columns(getClass())) {
            if (!"id".equals(field.getName())) {
                putValue(values, field);
            }
        }
        if (mTransient) {
            setIdValue((int) db.insertOrThrow(tableName(getClass()), null, values));
            mTransient = false;
        } else {
            db.update(tableName(getClass()), values, "id = ?", new String[]{String.valueOf(getIdValue())});
        }
        return getIdValue();
    }

    public void delete() {
        if (!mTransient) {
            openTable(getClass()).delete(tableName(getClass()), "id = ?", new String[]{String.valueOf(getIdValue())});
            mTransient = true;
        }
    }

    static String tableName(Class<?> clazz) {
        return clazz.getSimpleName().toLowerCase();
    }

    static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Entity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class) return "INTEGER";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
        return null;
    }

    /** Creates the model's table on first use. */
    static SQLiteDatabase openTable(Class<?> clazz) {
        SQLiteDatabase db = ORMDroidApplication.getDefaultDatabase();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(clazz))
                .append("\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(clazz)) {
            if (!"id".equals(field.getName())) {
                sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
            }
        }
        db.execSQL(sql.append(")").toString());
        return db;
    }

    private void putValue(ContentValues values, Field field) {
        String key = field.getName();
        Object value;
        try {
            value = field.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, ((Number) value).longValue());
            }
        } else {
            values.put(key, value.toString());
        }
    }

    /** Fills a new instance of clazz from the cursor's current row; the instance is not transient. */
    static <T extends Entity> T load(Class<T> clazz, Cursor cursor) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (Field field : columns(clazz)) {
                int i = cursor.getColumnIndex(field.getName());
                if (i < 0) continue;
                Class<?> type = field.getType();
                if (cursor.isNull(i)) {
                    if (!type.isPrimitive()) field.set(entity, null);
                } else if (type == String.class) {
                    field.set(entity, cursor.getString(i));
                } else if (type == int.class || type == Integer.class) {
                    field.set(entity, cursor.getInt(i));
                } else if (type == long.class || type == Long.class) {
                    field.set(entity, cursor.getLong(i));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(entity, cursor.getInt(i) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(entity, cursor.getDouble(i));
                } else {
                    field.set(entity, cursor.getFloat(i));
                }
            }
            ((Entity) entity).mTransient = false;
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private Field idField() {
        for (Field field : columns(getClass())) {
            if ("id".equals(field.getName())) return field;
        }
        throw new IllegalStateException(getClass().getName() + " has no int field id");
    }

    private int getIdValue() {
        try {
            return ((Number) idField().get(this)).intValue();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void setIdValue(int id) {
        try {
            idField().set(this, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
