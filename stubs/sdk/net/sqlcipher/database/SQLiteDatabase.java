/*
 * Stand-in for SQLCipher (its native libraries don't load on this host): hands every call on to
 * Android's SQLite. Keys are accepted and ignored, so nothing is encrypted here; ATTACH ... KEY and
 * sqlcipher_export() copy the tables as SQLCipher would.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^\\s*(ATTACH\\s+DATABASE\\s+'[^']*'\\s+AS\\s+\\w+)\\s+KEY\\s+'.*'\\s*$");
    private static final Pattern EXPORT = Pattern.compile("(?is)^\\s*select\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*$");

    private final android.database.sqlite.SQLiteDatabase db;

    public interface CursorFactory {
    }

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Does nothing in this stub; SQLCipher loads its native libraries in this call.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        file.getParentFile().mkdirs();
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            db.execSQL(attach.group(1));
        } else if (export.matches()) {
            exportTo(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /** Copies every table of the main database, schema and rows, into the attached one. */
    private void exportTo(String target) {
        List<String[]> tables = new ArrayList<>();
        // Only tables are gathered here, so the indexes, triggers, views and user_version that
        // sqlcipher_export also copies are not carried over in this stub.
        android.database.Cursor c = db.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        while (c.moveToNext()) {
            tables.add(new String[]{c.getString(0), c.getString(1)});
        }
        c.close();
        for (String[] table : tables) {
            String create = table[1].replaceFirst("(?i)^CREATE TABLE\\s+(\"?)", "CREATE TABLE " + target + ".$1");
            db.execSQL(create);
            db.execSQL("INSERT INTO " + target + ".\"" + table[0] + "\" SELECT * FROM main.\"" + table[0] + "\"");
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return new WrappedCursor(db.rawQuery(sql, args));
    }

    public void close() {
        db.close();
    }

    private static final class WrappedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
