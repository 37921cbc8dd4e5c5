/*
 * Hosts the device editing screens as a tabbed ViewPager whose pages come from
 * EditDevicePagerAdapter, picked by the launching intent's edit_type extra. The edit_type and the
 * "need_wizard" preference together decide whether a Done button shows, on which page, and whether
 * it blinks. Done either posts a setup-finish event on the EventBus or just closes the screen.
 * Leaving a type 1 session by home, or by back (after confirmation in wizard mode), deletes the
 * receivers of the temporary new device held by the BLE device manager. Permission results are
 * reposted as PermissionResultEvent so EventBus subscribers can act on them.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.CirclePageIndicator;
import com.alrono.wisoapp.Util.TabPageIndicator;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import java.util.List;

import de.greenrobot.event.EventBus;

public class EditDeviceActivity extends FragmentActivity
{
    private final static String[] tabTitles = new String[]{"Play", "Chart", "News", "Email"};
    static final int[] tabIcons = new int[]{R.drawable.img_edit_tabbar_profile_icon, R.drawable.img_edit_tabbar_sms_icon, R.drawable.img_edit_tabbar_email_icon, R.drawable.img_edit_tabbar_call_icon};
    /**
     * Filled in onCreate with the device name, MAC address and edit_type from the launching
     * extras, plus the wizard flag.
     */
    Bundle deviceArgs;
    AQuery queryHelper;
    private SharedPreferences prefs;
    /**
     * Read from the shared "wiso" preferences and true when the key was never written; it controls
     * the quit dialog, the tab indicator style and the blinking Done button.
     */
    boolean isWizard;
    CirclePageIndicator circleIndicator;
    /**
     * Read in onCreate from the same "account_permission_count" key that PersonalProfileFragment
     * increments on each account permission request.
     */
    private int accountPermissionCount;

    /**
     * Home deletes the receivers of the temporary new device when edit_type is 1, and so does back
     * once the user leaves. Both return false, so only other keys report the superclass result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_HOME)
            clearNewTmpReceivers();
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Receivers are deleted only when the user leaves: a cancel in the dialog keeps them.
            if (isWizard)
            {
                // In wizard mode back first asks for confirmation; only OK clears the receivers
                // and the temporary device and finishes.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.str_quit_wizard)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {
                                clearNewTmpReceivers();
                                AppServices.getBleDeviceManager().clearTmpNewTmpDevice();
                                EditDeviceActivity.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.str_cancel, null);
                builder.create();
                builder.show();
            }
            else
            {
                clearNewTmpReceivers();
                AppServices.getBleDeviceManager().clearTmpNewTmpDevice();
                // Calls the superclass directly because this class's own onBackPressed override
                // does nothing.
                super.onBackPressed();
            }
        }
        else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    private void clearNewTmpReceivers()
    {
        // getInt gives 0 when the extra is absent, so only a launch that put edit_type 1 deletes
        // anything; getExtras is used without a null check, so the activity expects to be started
        // with extras.
        int type = getIntent().getExtras().getInt("edit_type");
        if (type == 1)
        {
            Device device = AppServices.getBleDeviceManager().getNewTmpDevice();
            if (device != null)
            {
                List<Receiver> receivers = device.getReceivers();
                // delete() is called on each receiver in turn; the device itself is dropped
                // separately through clearTmpNewTmpDevice on the back paths.
                for (Receiver receiver : receivers)
                    receiver.delete();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        prefs = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        accountPermissionCount = prefs.getInt("account_permission_count", 0);
        isWizard = prefs.getBoolean("need_wizard", true);
        queryHelper = new AQuery(this);
        queryHelper.id(R.id.txt_title_bat_title).text(getResources().getString(R.string.str_setting));

        deviceArgs = new Bundle();
        deviceArgs.putString("device_name", getIntent().getExtras().getString("device_name"));
        deviceArgs.putString("device_mac_address", getIntent().getExtras().getString("device_mac_address"));
        deviceArgs.putInt("edit_type", getIntent().getExtras().getInt("edit_type"));
        deviceArgs.putBoolean("is_wizard", isWizard);
        // The adapter gets edit_type to decide its pages; the circle indicator's dot count below
        // is taken from this adapter.
        EditDevicePagerAdapter mEditDevicePagerAdapter = new EditDevicePagerAdapter(this, getSupportFragmentManager(), getIntent().getExtras().getInt("edit_type"));
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mEditDevicePagerAdapter);
        TabPageIndicator mTabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        // Indicator type 1 in wizard mode, 0 otherwise.
        mTabIndicator.setIndicatorType(isWizard ? 1 : 0);
        // Page changes are observed through the tab indicator, which is given the pager further
        // down.
        mTabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Type 1 shows Done only on the fourth page (index 3), wired to doneClickListener.
                // Type 2 shows a Done that just finishes, on whichever page is selected. Type 1 on
                // any other page hides it again. Other types leave the button as it is.
                if (position == 3 && getIntent().getExtras().getInt("edit_type") == 1)
                {
                    queryHelper.id(R.id.btn_done).visibility(View.VISIBLE).clicked(doneClickListener);

                    View view = queryHelper.id(R.id.btn_done).getView();
                    if (isWizard)
                    {
                        // In wizard mode Done blinks by fading from 10% to full opacity over 1000
                        // ms with no start delay, repeating until cleared when another page is
                        // selected.
                        Animation anim = new AlphaAnimation(0.1f, 1.0f);
                        anim.setDuration(1000); //You can manage the time of the blink with this parameter
                        anim.setStartOffset(0);
                        anim.setRepeatCount(Animation.INFINITE);
                        view.startAnimation(anim);
                    }
                }
                else if (getIntent().getExtras().getInt("edit_type") == 2)
                {
                    queryHelper.id(R.id.btn_done).visibility(View.VISIBLE).clicked(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            finish();
                        }
                    });
                }
                else if (getIntent().getExtras().getInt("edit_type") == 1)
                {
                    View view = queryHelper.id(R.id.btn_done).getView();
                    if (isWizard)
                        view.clearAnimation();
                    queryHelper.id(R.id.btn_done).visibility(View.GONE);
                }
                // circleIndicator is assigned after this listener is created; the field is read
                // only when a page is selected.
                circleIndicator.setCurrent(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        mTabIndicator.setViewPager(mViewPager);

        circleIndicator = (CirclePageIndicator) findViewById(R.id.circleIndicator);
        circleIndicator.setCount(mViewPager.getAdapter().getCount());
    }

    View.OnClickListener doneClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Posts on the EventBus instead of finishing here; the subscriber to
            // CLICK_DONE_SETUP_FINISH completes the setup.
            EventBus.getDefault().post(new AppEvent(EventCommand.CLICK_DONE_SETUP_FINISH));
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Left empty so a plain back press does nothing by itself; back is handled in onKeyDown.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismisses any WaitingDialog so it does not stay up once this screen is paused.
        WaitingDialog.dismiss();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Device info is reloaded through the state manager whenever this screen is destroyed,
        // whether it finished itself or was closed by the system.
        AppServices.getStateManager().reloadDeviceInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reposts the result on the EventBus so subscribers, such as PersonalProfileFragment's
        // handler for request code 103, receive it.
        EventBus.getDefault().post(new PermissionResultEvent(requestCode, permissions, grantResults));
    }
}
