/*
 * Gives the app one place to reach its local storage: ActiveAndroid queries for devices,
 * receivers, emergency events and sent events, plus direct SQLCipher access. ExportWisoDatabase
 * migrates a plain database, taken from the bundled asset when absent, into an encrypted file and
 * then deletes the plain copy. getCountryCodes opens a file named wisoencryption.db with a key
 * taken from DateKeyUtils. Nearly every member is static and stands alone. Multi-row writes run in
 * one ActiveAndroid transaction, so a failure before it is marked successful rolls the batch back.
 */
package com.alrono.wisoapp.framework.database;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.framework.AbstractFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends AbstractFramework {

    public DatabaseHelper(Context context) {
        super(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void destroy() {
    }

    // Copies the unencrypted database into an encrypted SQLCipher database, then removes the unencrypted file.
    public static boolean ExportWisoDatabase(Context context, File dbOld, File dbNew) {
        boolean result = true;
        try {
            if (!dbOld.exists()) {
                copyDatabaseFromAssets(context, dbOld);
            }
            SQLiteDatabase old_db = SQLiteDatabase.openOrCreateDatabase(dbOld, "", null);
            // Adds the column that Device maps as battery_value, so the exported copy carries it.
            old_db.execSQL("ALTER TABLE Devices ADD COLUMN battery_value INTEGER");
            old_db.rawExecSQL(String.format(
                    "ATTACH DATABASE '%s' AS encrypted KEY '%s'",
                    dbNew.getAbsolutePath(),
                    DateKeyUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn")
            ));
            // sqlcipher_export copies every table and its rows from the open database into the
            // attached encrypted one.
            old_db.rawExecSQL("select sqlcipher_export('encrypted')");
            old_db.rawExecSQL("DETACH DATABASE encrypted");
            old_db.close();
        } catch (IOException e) {
            return false;
        }
        // Reached only after the export finished, so the plain copy is removed only once its data
        // is in dbNew.
        dbOld.delete();
        return result;
    }

    /**
     * Streams the asset named wiso_db into f in 4096-byte chunks, creating missing parent folders
     * first; the loop ends when read returns 0 or -1.
     */
    private static void copyDatabaseFromAssets(Context context, File f) throws IOException {
        InputStream is = context.getAssets().open("wiso_db");
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        byte[] buffer = new byte[4096];
        int length;
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        is.close();
        os.flush();
        os.close();
    }

    public static void deleteDevice(Device device) {
        device.delete();
    }

    public static void deleteAAEmergencyEvent(String id) {
        new Delete().from(EmergencyEvent.class).where("db_id = ?", id).execute();

    }

    /**
     * Loads every device row and keeps only those whose isActive flag is true, filtering in Java
     * rather than in the query.
     */
    public List<Device> getAllDevices() {
        List<Device> devices = new Select()
                .from(Device.class)
                .execute();
        List<Device> results = new ArrayList<>();
        for (Device device : devices) {
            if (device.active) {
                results.add(device);
            }
        }
        return results;
    }

    /**
     * Loads all rows of cls and deletes them one by one inside a single transaction;
     * endTransaction in finally rolls back if any delete throws.
     */
    private static <T extends Model> void clearTable(Class cls) {
        List<T> items = new Select().from(cls).execute();
        ActiveAndroid.beginTransaction();
        try {
            for (T item : items) {
                item.delete();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Empties four tables in turn; receivers, which Device.getReceivers finds through their Device
     * column, go before devices.
     */
    public static void clearAllTable() {
        clearTable(SentEmergencyEvent.class);
        clearTable(Receiver.class);
        clearTable(Device.class);
        clearTable(EmergencyEvent.class);
    }

    public static void deleteReceiver(Receiver receiver) {
        receiver.delete();
    }

    public static void insertDevice(Device device) {
        device.save();
    }

    public static void insertReceiver(Receiver receiver) {
        receiver.save();
    }

    public static void insertSentEmergencyEvent(SentEmergencyEvent mSentEvent) {
        mSentEvent.save();
    }

    /**
     * Rewrites the unset id, the text "emergency_id":0 as Jackson writes it, in each event of the
     * group; JSON with spacing or an id already set is left as is.
     */
    public static void updateEmergencyId(long id, String groupId) {

        List<EmergencyEvent> events = new Select()
                .from(EmergencyEvent.class)
                .where("group_id = ?", groupId)
                .execute();
        ActiveAndroid.beginTransaction();
        try {
            for (EmergencyEvent event : events) {
                // The lookahead requires a comma or closing brace after the 0, so with id 42,
                // {"a":1,"emergency_id":0} becomes {"a":1,"emergency_id":42}, while
                // "emergency_id":05 does not match.
                event.eventJson = event.eventJson.replaceAll("\"emergency_id\":0(?=[,}])", "\"emergency_id\":" + id);
                event.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<EmergencyEvent> getAllAAEmergencyEvent(boolean forTestActivity) {

        List<EmergencyEvent> emergencyEvents;
        // The test path returns every row; otherwise only rows whose event_type is one of the
        // eight listed values come back.
        if (forTestActivity) {
            emergencyEvents = new Select()
                    .from(EmergencyEvent.class)
                    .execute();
        } else {
            emergencyEvents = new Select()
                    .from(EmergencyEvent.class)
                    .where("event_type IN ('start','update','end','alarm','email','sms','track','call')")
                    .execute();
        }
        return emergencyEvents;

    }

    public static List<CountryCode> getCountryCodes(Context context) {
        List<CountryCode> countryCodes = new ArrayList<>();
        SQLiteDatabase slDb = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("wisoencryption.db"), DateKeyUtils.decryptDatabaseKey("ntsqpB<=A>=owstowp<9=~}osxn"), null);
        // Columns are read by position, so the country table must hold id, name and phone code as
        // its first three columns in that order.
        Cursor result = slDb.rawQuery("select * from country", new String[]{});
        while (result.moveToNext()) {
            CountryCode countryCode = new CountryCode();
            countryCode.countryName = result.getString(1);
            countryCode.countryId = result.getString(0);
            countryCode.phoneCode = result.getString(2);
            countryCodes.add(countryCode);
        }
        result.close();
        slDb.close();
        return countryCodes;
    }

    public static SentEmergencyEvent getLastSentServerEvent() {
        // Newest row by id whose event_state is not audio; in SQL a row with a NULL event_state
        // also fails this test.
        List<SentEmergencyEvent> sentEvents = new Select()
                .from(SentEmergencyEvent.class)
                .where("event_state != ?", "audio")
                .orderBy("id DESC")
                .limit(1)
                .execute();

        // Returns the single row the limit allows, or null when no row matched.
        for (SentEmergencyEvent sentEvent : sentEvents) {
            return sentEvent;
        }
        return null;
    }

    public static List<SentEmergencyEvent> getSentEmergencyEvents(String groupId) {
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        List<SentEmergencyEvent> sentEvents = new Select()
                .from(SentEmergencyEvent.class)
                .where("group_id = ?", groupId)
                .execute();
        return sentEvents;
    }

}
