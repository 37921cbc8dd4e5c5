/*
 * Public-field record for one device: display name, address and extra info text.
 */
package com.alrono.wisoapp.view.Other;

public class DeviceItem {
    public String name;
    public String address;
    public String info;
}
