/*
 * Callback that receives a permission request code, the requested permissions and their grant
 * results.
 */
package com.alrono.wisoapp.Util;

public interface PermissionResultListener {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
