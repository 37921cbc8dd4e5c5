/* Stand-in for ActiveAndroid (not served): the FROM part of a query, with where, orderBy and limit. */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableAccess;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = where == null ? clause : "(" + where + ") AND (" + clause + ")";
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    public From limit(int count) {
        limit = String.valueOf(count);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = TableAccess.tableName(type);
        String[] args = arguments.toArray(new String[0]);
        List<T> result = new ArrayList<>();
        if (delete) {
            // A Delete returns an empty list here, where ActiveAndroid's execute returns null, and
            // no content change notice is sent.
            ActiveAndroid.getDatabase().delete(table, where, args);
            return result;
        }
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, where, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                result.add((T) TableAccess.load(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
