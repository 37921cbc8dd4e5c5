package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A contact that a device's emergency reaches. type is a PickContactDisplayType ordinal (0 SMS,
 * 1 e-mail, 2 call); address is the phone number or e-mail address.
 */
@Table(name = "Receivers")
public class Receiver extends Model {

    @Column(name = "Device")
    public Device device;

    @Column(name = "type")
    public int type;

    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "contact_id")
    public String contactId;
}
