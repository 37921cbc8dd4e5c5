/* Stand-in for ActiveAndroid (not served): a row of the model's table, saved and deleted by its Id. */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Unlike ActiveAndroid, save and delete keep no cache of objects and send no content change
     * notice.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : info.columns.entrySet()) {
                Object value = e.getValue().get(this);
                if (value == null) {
                    values.putNull(e.getKey());
                } else if (value instanceof Model) {
                    values.put(e.getKey(), ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(e.getKey(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    if (value instanceof Double || value instanceof Float) {
                        values.put(e.getKey(), ((Number) value).doubleValue());
                    } else {
                        values.put(e.getKey(), ((Number) value).longValue());
                    }
                } else {
                    values.put(e.getKey(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(info.tableName, null, values);
        } else {
            ActiveAndroid.getDatabase().update(info.tableName, values, "Id=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).tableName, "Id=?", new String[]{mId.toString()});
        }
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    /** Fills this model's fields from the cursor's current row. */
    final void load(Cursor cursor) {
        TableInfo info = TableInfo.of(getClass());
        // Each load builds a fresh object, where ActiveAndroid hands back its cached instance for
        // an Id it has already loaded.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Map.Entry<String, Field> e : info.columns.entrySet()) {
                int index = cursor.getColumnIndex(e.getKey());
                if (index < 0) {
                    continue;
                }
                Field field = e.getValue();
                Class<?> type = field.getType();
                boolean isNull = cursor.isNull(index);
                if (type == int.class || type == Integer.class) {
                    if (!isNull || type == int.class) field.set(this, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    if (!isNull || type == long.class) field.set(this, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    if (!isNull || type == boolean.class) field.set(this, cursor.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    if (!isNull || type == double.class) field.set(this, cursor.getDouble(index));
                } else if (Model.class.isAssignableFrom(type)) {
                    if (!isNull) {
                        field.set(this, new Select().from((Class<? extends Model>) type).where("Id = ?", cursor.getLong(index)).executeSingle());
                    }
                } else {
                    // Every other field type, float and enums included, is set from the column's
                    // text, which throws for anything but String fields. ActiveAndroid converts
                    // these types.
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
