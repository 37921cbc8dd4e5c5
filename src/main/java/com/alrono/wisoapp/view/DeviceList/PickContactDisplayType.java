/*
 * Picker modes; PickContactClickListener uses them to choose the contacts data URI and, for calls,
 * the permission check.
 */
package com.alrono.wisoapp.view.DeviceList;

public enum  PickContactDisplayType {
    PICK_CONTACT_DISPLAY_TYPE_SMS,
    PICK_CONTACT_DISPLAY_TYPE_EMAIL,
    PICK_CONTACT_DISPLAY_TYPE_CALL
}
