/* Stand-in for ActiveAndroid (not served): reads a model's @Table and @Column fields and keeps its table in step. */
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class TableInfo {
    private static final Map<Class<?>, TableInfo> infos = new HashMap<>();
    final String tableName;
    final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<?> type) {
        tableName = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
            }
        }
    }

    static synchronized void reset() {
        infos.clear();
    }

    static synchronized TableInfo of(Class<?> type) {
        TableInfo info = infos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            info.ensureTable(ActiveAndroid.getDatabase());
            infos.put(type, info);
        }
        return info;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** Creates the table when missing and adds any column an older table lacks. */
    private void ensureTable(SQLiteDatabase db) {
        // ActiveAndroid instead creates tables when the database opens and adds new columns only
        // through migration scripts. The key column here is always Id, with no @Table option to
        // rename it.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            sql.append(", ").append(e.getKey()).append(' ').append(sqlType(e.getValue().getType()));
        }
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        while (cursor.moveToNext()) {
            existing.add(cursor.getString(1).toLowerCase());
        }
        cursor.close();
        for (Map.Entry<String, Field> e : columns.entrySet()) {
            if (!existing.contains(e.getKey().toLowerCase())) {
                db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + e.getKey() + " " + sqlType(e.getValue().getType()));
            }
        }
    }
}
