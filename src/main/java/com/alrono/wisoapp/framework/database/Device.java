/*
 * ActiveAndroid model for one row of the Devices table, holding the device's identity, messages,
 * active flag and battery value. DatabaseHelper saves, deletes and lists these rows, and
 * getReceivers follows the link from receivers back to this row.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Devices")
public class Device extends Model {

    @Column(name = "name")
    public String deviceName;

    @Column(name = "serial_number")
    public String serialNumber;

    @Column(name = "photo_path")
    public String photoPath;

    @Column(name = "mac_address")
    public String macAddress;

    @Column(name = "register_date")
    public String registerDate;

    @Column(name = "sms_message")
    public String smsMessage;

    @Column(name = "email_message")
    public String emailMessage;

    @Column(name = "isActive")
    public boolean active;

    @Column(name = "battery_value")
    public int batteryValue;

    public int defaultSmsType = 2;

    public int defaultEmailType = 1;

    public int setupStatus;


    /**
     * Returns the Receiver rows whose Device column points at this device's id.
     */
    public List<Receiver> getReceivers() {
        return getMany(Receiver.class, "Device");
    }
}
