/*
 * Supplies the four pages of the device edit screen, each built from the activity's shared
 * deviceArgs: device settings, then SMS, email and call contacts. The page count and icons come
 * from EditDeviceActivity.tabIcons, so that array and the switch in getItem must stay the same
 * length. Building the first page also sets up the activity's done button according to the edit
 * type.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.alrono.cn.wiso.R;

class EditDevicePagerAdapter extends FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {
    final EditDeviceActivity activity;
    private int editType;

    public EditDevicePagerAdapter(final EditDeviceActivity activity, final FragmentManager fm, int _editType) {
        super(fm);
        this.activity = activity;
        this.editType = _editType;
    }

    @Override
    public int getCount() {
        return (EditDeviceActivity.tabIcons.length);
    }

    @Override
    public int getIconResId(final int index) {
        return (EditDeviceActivity.tabIcons[index]);
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment item = null;
        switch (position) {
            case 0:
                // Edit type 1 hides the done button; any other type shows it and makes it finish
                // the activity.
                if (editType == 1)
                    activity.queryHelper.id(R.id.btn_done).visibility(View.GONE);
                else
                    activity.queryHelper.id(R.id.btn_done).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.finish();
                        }
                    });
                item = DeviceEditFragment.newInstance(activity.deviceArgs);
                break;
            case 1:
                item = SmsContactFragment.newInstance(activity.deviceArgs);
                break;
            case 2:
                item = EmailContactFragment.newInstance(activity.deviceArgs);
                break;
            case 3:
                item = CallContactFragment.newInstance(activity.deviceArgs);
                break;
        }
        // Positions past 3 leave item null.
        return item;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Titles are empty; the indicator shows the icons from getIconResId.
        return "";
    }
}
