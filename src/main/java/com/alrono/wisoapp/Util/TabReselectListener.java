/*
 * Single-method callback that receives an int item position.
 */
package com.alrono.wisoapp.Util;

public interface TabReselectListener {
        void onTabReselected(int inkItemPosition);
}
