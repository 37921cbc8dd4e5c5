/* Stand-in for ActiveAndroid (not served): lets the query classes reach a model's table and rows. */
package com.activeandroid;

import android.database.Cursor;

public final class TableAccess {
    private TableAccess() {
    }

    public static String tableName(Class<? extends Model> type) {
        return TableInfo.of(type).tableName;
    }

    public static Model load(Class<? extends Model> type, Cursor cursor) {
        try {
            Model model = type.getDeclaredConstructor().newInstance();
            model.load(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
