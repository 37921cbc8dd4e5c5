/*
 * Carries one permission result over the event bus; MainActivity posts it for every result, with
 * the request code and the arrays exactly as it received them.
 */
package com.alrono.wisoapp.Util.events;

/**
 * An activity's onRequestPermissionsResult, posted on the event bus.
 */
public class PermissionResultEvent {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
