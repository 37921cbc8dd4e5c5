/*
 * Stand-in for the phone's contacts provider and contacts app (the host's, not the app's): people
 * with phone numbers and e-mail addresses, answered under ContactsContract's URIs and column names,
 * and pickers for numbers and addresses that a test answers with a row's URI.
 */
package com.alrono.wisoapp.host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class ContactsStandIn extends ReadOnlyProvider {
    private static SQLiteDatabase db;

    /** Registers the provider and the contacts app's pickers; the people added so far stay. */
    public static void install() {
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        for (Uri uri : new Uri[]{ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.Contacts.CONTENT_URI}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.contacts";
            info.activityInfo.name = "com.android.contacts.Picker";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setData(uri), info);
        }
    }

    private static synchronized SQLiteDatabase db() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, kind TEXT, data1 TEXT, data2 INTEGER)");
        }
        return db;
    }

    /** Adds a person; returns the contact id. */
    public static long addContact(String name, String[] numbers, String[] emails) {
        long contactId = 1;
        Cursor last = db().rawQuery("SELECT MAX(contact_id) FROM data", null);
        if (last.moveToFirst() && !last.isNull(0)) {
            contactId = last.getLong(0) + 1;
        }
        last.close();
        for (String number : numbers) {
            row(contactId, name, "phone", number);
        }
        for (String email : emails) {
            row(contactId, name, "email", email);
        }
        return contactId;
    }

    private static void row(long contactId, String name, String kind, String value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("display_name", name);
        values.put("kind", kind);
        values.put("data1", value);
        // Every row gets type 2, which ContactsContract reads as mobile for a number and work for
        // an address; the real provider keeps the type each row was saved with.
        values.put("data2", 2);
        db().insert("data", null, values);
    }

    /** The data row URI a picker hands back for a number or address. */
    public static Uri pick(String value) {
        Cursor cursor = db().rawQuery("SELECT _id, kind FROM data WHERE data1 = ?", new String[]{value});
        try {
            cursor.moveToFirst();
            Uri base = cursor.getString(1).equals("phone") ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    : ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            return ContentUris.withAppendedId(base, cursor.getLong(0));
        } finally {
            cursor.close();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String where;
        String table;
        if (path.startsWith("/data/phones")) {
            table = "data";
            where = "kind = 'phone'";
        } else if (path.startsWith("/data/emails")) {
            table = "data";
            where = "kind = 'email'";
        } else if (path.startsWith("/contacts") && !path.endsWith("/photo")) {
            // This view has only _id, display_name and has_phone_number, while the real Contacts
            // table has many more, so a projection naming another column fails here.
            table = "(SELECT contact_id AS _id, display_name, MAX(kind = 'phone') AS has_phone_number FROM data GROUP BY contact_id)";
            where = "1";
        } else {
            return db().rawQuery("SELECT NULL AS data15 WHERE 0", null);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+") && !path.endsWith("/photo")) {
            where += " AND _id = " + Long.parseLong(last);
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
        }
        String columns = projection == null ? "*" : String.join(", ", projection);
        // The sort order is ignored, so rows come in SQLite's order, where the real provider sorts
        // by it.
        return db().rawQuery("SELECT " + columns + " FROM " + table + " WHERE " + where, selectionArgs);
    }

}
