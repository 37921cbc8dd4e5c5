/*
 * Maps known GATT service and characteristic UUID strings to readable names and exposes a few
 * UUIDs as constants for direct use. lookup does an exact, case-sensitive string match, so the
 * keys are lowercase, as UUID.toString produces them.
 */
package com.alrono.wisoapp.framework.bluetooth;

import java.util.HashMap;
import java.util.UUID;

/**
 * Contains the known GATT UUIDs
 */
public class GattUuids {

	/**
	 * A map that contains the higher level names (usually a description) for the characteristic UUIDs
	 */
	static private HashMap<String, String> names = new HashMap<String, String>();

	// initialize the map
	static {
		// Entries of the form 0000xxxx-0000-1000-8000-00805f9b34fb use the Bluetooth base UUID, so
		// only the 16-bit value in the first group differs.
		names.put("00001800-0000-1000-8000-00805f9b34fb", "Generic access");
		names.put("00001801-0000-1000-8000-00805f9b34fb", "Generic attributes");
		names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

		names.put("0000ffe0-0000-1000-8000-00805f9b34fb", "Temperature Service");
		names.put("00002a19-0000-1000-8000-00805f9b34fb", "characteristic battery");
		names.put("00002a25-0000-1000-8000-00805f9b34fb", "device information");
		names.put("0000ffa0-0000-1000-8000-00805f9b34fb", "Accelerometer Service");

		names.put("00000fe1-0000-1000-8000-00805f9b34fb","Push key");
		names.put("00002fe0-0000-1000-8000-00805f9b34fb","Push key service");
		names.put("0000aa41-0000-1000-8000-00805f9b34fb","Wiso key");
		names.put("00002fe1-0000-1000-8000-00805f9b34fb","Wiso service");
		names.put("00002fe2-0000-1000-8000-00805f9b34fb","Battery Service");
		names.put("00000fe2-0000-1000-8000-00805f9b34fb","Battery information");
		// The OAD entries share a different base, f000xxxx-0451-4000-b000-000000000000, rather
		// than the Bluetooth base.
		names.put("f000ffc0-0451-4000-b000-000000000000","Oad service");
		names.put("f000ffc1-0451-4000-b000-000000000000","Oad ffc1");
		names.put("f000ffc2-0451-4000-b000-000000000000","Oad ffc2");
		names.put("00002a26-0000-1000-8000-00805f9b34fb","firmware revision");
	}

	 /**
	  * The standard Client Characteristic Configuration descriptor, which is written to turn on
	  * notifications or indications for a characteristic.
	  */
	 public static UUID clientConfigUuid  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static String pushKeyUuid = "00000fe1-0000-1000-8000-00805f9b34fb";
	public static String wisoKeyUuid = "0000aa41-0000-1000-8000-00805f9b34fb";
	public static String batteryInfoUuid = "00000fe2-0000-1000-8000-00805f9b34fb";
	public static String oadFfc1Uuid = "f000ffc1-0451-4000-b000-000000000000";
	public static String oadFfc2Uuid = "f000ffc2-0451-4000-b000-000000000000";
	public static String firmwareRevisionUuid = "00002a26-0000-1000-8000-00805f9b34fb";

	// helper method that looks up a higher level name for the given UUID
	public static String lookup(String uuid, String defaultName) {
		// For example, lookup(batteryInfoUuid, "Unknown") returns "Battery information", while an
		// unlisted or uppercase UUID returns "Unknown".
		String name = names.get(uuid);
		return name != null ? name : defaultName;
	}
}
