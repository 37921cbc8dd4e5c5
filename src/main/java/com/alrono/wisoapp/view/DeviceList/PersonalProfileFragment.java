/*
 * Collects a personal profile (name, notification email, country, and switches for an end message
 * and audio recording) and stores it encrypted in the "wiso" preferences. A country arrives as a
 * DeviceItem event on the EventBus, and the country button asks for a WisoListFragment to be
 * added; permission results also arrive as events, so the fragment stays registered from onCreate
 * to onDestroy. Next requires a country and a name, saves, then on API 23+ asks for GET_ACCOUNTS
 * under request code 103 before starting EditDeviceActivity with edit_type 1 under code 1008. Any
 * return from that activity posts POP_TO_MAIN. Field values survive recreation through the
 * instance state bundle.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.PermissionResultListener;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.view.Other.DeviceItem;
import com.alrono.wisoapp.view.Other.WisoListFragment;

import de.greenrobot.event.EventBus;

public class PersonalProfileFragment extends Fragment
{
    /**
     * Same preference key EditDeviceActivity reads when it starts.
     */
    private static final String ACCOUNT_PERMISSION_COUNT = "account_permission_count";
    EditText mNameEdit;
    private EditText mEmailEdit;
    private SharedPreferences sp;
    private AQuery aq;
    private String mName;
    private String mNotifyEmail;
    /**
     * The country's display name, short form and code come from a chosen DeviceItem's name,
     * address and info, or from restored instance state; a null or empty mCountry blocks Next.
     */
    String mCountry;
    private String mCountryShort;
    private String mCountryCode;
    /**
     * Both switch states are kept as the strings "true" or "false" so they can be encrypted like
     * the other fields and parsed back with Boolean.valueOf.
     */
    String mNeedEndMessage;
    String mActivateAudioRecord;
    /**
     * Starts at zero in each new fragment; each account permission request increments it and
     * writes it to preferences, and its value picks the retry or the settings rationale.
     */
    private int mAccountPermissionCount;
    /**
     * Kept so a new rationale dialog first dismisses the one still showing.
     */
    private AlertDialog mRationalDialog;

    private CompoundButton.OnCheckedChangeListener mEndMessageCkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Only updates the field; the value reaches preferences when Next calls saveData.
            mNeedEndMessage = String.valueOf(isChecked);
        }
    };

    /**
     * On API 23+ without RECORD_AUDIO, switching on posts a permission request and the switch stays
     * on. The flag changes only if the grant comes back, and a denial switches it off again.
     * Switching off needs no permission.
     */
    private CompoundButton.OnCheckedChangeListener mRecordCkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
        {
            if (Build.VERSION.SDK_INT >= 23)
            {
                int checkPermissionResult = getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                if (isChecked && checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                {
                    // The request is posted as REQUEST_AUDIO_PERMISSION with this listener
                    // attached, for the event's subscriber to call back with the result.
                    AppEvent event = new AppEvent(EventCommand.REQUEST_AUDIO_PERMISSION);
                    event.permissionListener = new PermissionResultListener()
                    {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults)
                        {
                            // A grant with any request code other than 106 leaves the flag
                            // unchanged. A denial or an empty result unchecks the switch, which
                            // runs this listener again with isChecked false and so sets the flag
                            // to "false" without a new request.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            {
                                if (requestCode == 106)
                                    mActivateAudioRecord = String.valueOf(true);
                            }
                            else
                                buttonView.setChecked(false);
                        }
                    };
                    EventBus.getDefault().post(event);
                }
                else
                    mActivateAudioRecord = String.valueOf(isChecked);
            }
            else
                mActivateAudioRecord = String.valueOf(isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_personal_profile, container, false);
        // Preferences and AQuery are set up anew each time the view is built.
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        aq = new AQuery(getActivity(), view);

        aq.id(R.id.text_title).text(R.string.str_personal_profile).visibility(View.VISIBLE);
        aq.id(R.id.img_title).visibility(View.GONE);
        aq.id(R.id.info_button).visibility(View.GONE);

        aq.id(R.id.btn_next).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The email may be empty; the country and the name may not.
                if (mCountry != null && mCountry.length() > 0 && mNameEdit.getEditableText().length() > 0)
                {
                    // Saves before the permission step, so the profile is stored even if the
                    // permission is then denied.
                    saveData();
                    //request account permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        int permissionState = getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
                        if (permissionState == PackageManager.PERMISSION_GRANTED)
                            enterEditActivity();
                        else
                            requestAccountPermission();
                    }
                    else
                        enterEditActivity();
                }
                else
                {
                    AppEvent event = new AppEvent(EventCommand.DIALOG_COMMON_ERROR);
                    event.description = getActivity().getResources().getString(R.string.str_wizard_personal_file_please_fill_all_forms);
                    EventBus.getDefault().post(event);
                }
            }
        });

        // Name and email are read through EncryptedPrefs by both their plain and encrypted key
        // names; saveData later removes the plain keys and writes only the encrypted ones.
        final String name = EncryptedPrefs.getEncryptedString(sp, "user_name", "encryption_user_name");
        final String email = EncryptedPrefs.getEncryptedString(sp, "notify_email", "encryption_notify_email");

        mNameEdit = aq.id(R.id.edit_user_name).text(name).getEditText();
        mEmailEdit = aq.id(R.id.edit_notify_email).text(email).getEditText();

        // Once a country is known, the cached fields, where restored, replace the text just loaded
        // from preferences.
        if (mCountry != null && mCountry.length() > 0)
        {
            aq.id(R.id.text_country).text(mCountry);
            if (mName != null)
                mNameEdit.setText(mName);
            if (mNotifyEmail != null)
                mEmailEdit.setText(mNotifyEmail);
        }

        aq.id(R.id.btn_country).clicked(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The list fragment is shown by posting ADD_FRAGMENT; a pick comes back through
                // onEventMainThread(DeviceItem).
                WisoListFragment wisoListFragment = new WisoListFragment();
                AppEvent event = new AppEvent(EventCommand.ADD_FRAGMENT, wisoListFragment, WisoListFragment.class.getSimpleName());
                EventBus.getDefault().post(event);
            }
        });

        // Both flags default to "false" when nothing is stored; these reads replace whatever
        // onCreate restored for them.
        mNeedEndMessage = EncryptedPrefs.getEncryptedString(sp, "need_send_end_message", "encryption_need_send_end_message", "false");
        mActivateAudioRecord = EncryptedPrefs.getEncryptedString(sp, "activate_audio_record", "encryption_activate_audio_record", "false");

        Switch endMessageCheckbox = (Switch) view.findViewById(R.id.checkbox_end_message);
        // setChecked runs before the listener is attached, so loading the stored state neither
        // changes a field nor starts a permission request.
        endMessageCheckbox.setChecked(Boolean.valueOf(mNeedEndMessage));
        endMessageCheckbox.setOnCheckedChangeListener(mEndMessageCkListener);

        Switch recordCheckbox = (Switch) view.findViewById(R.id.checkbox_record_audio);
        recordCheckbox.setChecked(Boolean.valueOf(mActivateAudioRecord));
        recordCheckbox.setOnCheckedChangeListener(mRecordCkListener);

        return view;
    }

    /**
     * Removes the plain preference keys and writes every field encrypted with
     * EncryptedPrefs.encryptionKey, committed in one synchronous step. If any encryption throws,
     * the trace is printed and commit is never reached, so none of the removals or writes are
     * stored.
     */
    final void saveData()
    {
        try
        {
            sp.edit().remove("user_name").remove("country").remove("country_short").remove("notify_email").remove("country_code").
                    putString("encryption_user_name", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mNameEdit.getEditableText().toString())).
                    putString("encryption_country", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mCountry)).
                    putString("encryption_country_short", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mCountryShort)).
                    putString("encryption_notify_email", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mEmailEdit.getEditableText().toString())).
                    putString("encryption_country_code", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mCountryCode)).
                    putString("encryption_need_send_end_message", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mNeedEndMessage)).
                    putString("encryption_activate_audio_record", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mActivateAudioRecord)).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * edit_type 1 selects EditDeviceActivity's new-device flow, where Done appears on the fourth
     * page and leaving deletes the temporary device's receivers. Request code 1008 is matched in
     * onActivityResult, and overridePendingTransition(0, 0) drops the switch animation.
     */
    final void enterEditActivity()
    {
        Bundle b = new Bundle();
        b.putInt("edit_type", 1);
        Intent intent = new Intent();
        intent.putExtras(b);
        intent.setClass(getActivity(), EditDeviceActivity.class);

        this.startActivityForResult(intent, 1008);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * The request goes through the activity, so the result returns as a PermissionResultEvent with
     * code 103 only when the host reposts it, as EditDeviceActivity does. The counter is
     * incremented after the call and committed at once. Below API level M nothing happens.
     */
    final void requestAccountPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                getActivity().requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 103);
                mAccountPermissionCount++;
                sp.edit().putInt(ACCOUNT_PERMISSION_COUNT, mAccountPermissionCount).commit();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * isRetry picks the positive button: retry requests the permission again, otherwise it opens
     * this app's details page in system settings, where the permission can be granted by hand. Any
     * previous dialog is dismissed first, and nothing is shown once the fragment is detached.
     */
    private void showPermissionRational(final boolean isRetry)
    {
        if (getActivity() == null)
            return;
        if (mRationalDialog != null)
            mRationalDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.str_permission_account))
                .setPositiveButton(isRetry ? getActivity().getResources().getString(R.string.str_permission_retry) : getActivity().getResources().getString(R.string.str_permission_setting), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The fragment may have been detached while the dialog was open.
                if (getActivity() != null)
                {
                    if (isRetry)
                        requestAccountPermission();
                    else
                    {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivityForResult(intent, 103);
                    }
                }
            }
        })
         .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel), null);

        mRationalDialog = builder.create();
        mRationalDialog.show();
    }

    public void onEventMainThread(PermissionResultEvent result)
    {
        // A grant goes straight on. Otherwise the counter picks the dialog: after the first
        // request it is 1, below 2, so Retry is offered; after the second it is 2, so the settings
        // page is offered instead.
        if (result.requestCode == 103)
        {
            if (result.grantResults.length > 0 && result.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                enterEditActivity();
            else if (mAccountPermissionCount < 2)
                showPermissionRational(true);
            else
                showPermissionRational(false);
        }
    }

    /**
     * The item's name is shown and kept as the country, its address as the short form and its info
     * as the code.
     */
    public void onEventMainThread(DeviceItem item)
    {
        aq.id(R.id.text_country).text(item.name);
        mCountry = item.name;
        mCountryShort = item.address;
        mCountryCode = item.info;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result under 1008, whatever the resultCode, posts POP_TO_MAIN.
        if (requestCode == 1008)
            EventBus.getDefault().post(new AppEvent(EventCommand.POP_TO_MAIN));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here rather than with the view, so events reach the fragment for its whole
        // life until onDestroy.
        EventBus.getDefault().register(this);

        if (savedInstanceState != null)
        {
            // The state onSaveInstanceState wrote, under the encrypted preference names.
            mName = savedInstanceState.getString("encryption_user_name");
            // The keys are the names onSaveInstanceState writes; name and email are applied to the
            // fields in onCreateView only when a country was restored.
            mCountry = savedInstanceState.getString("encryption_country");
            mCountryShort = savedInstanceState.getString("encryption_country_short");
            mNotifyEmail = savedInstanceState.getString("encryption_notify_email");
            mCountryCode = savedInstanceState.getString("encryption_country_code");
            mNeedEndMessage = savedInstanceState.getString("encryption_need_send_end_message", "false");
            mActivateAudioRecord = savedInstanceState.getString("encryption_activate_audio_record", "false");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // State is written only once a country is chosen; mCountryShort is dereferenced without a
        // check, so it is expected to be set along with mCountry. Name and email are taken from
        // the live text fields.
        if (mCountry != null && mCountry.length() > 0 && mCountryShort.length() > 0)
        {
            outState.putString("encryption_country", mCountry);
            outState.putString("encryption_country_short", mCountryShort);
            outState.putString("encryption_notify_email", mEmailEdit.getEditableText().toString());
            outState.putString("encryption_country_code", mCountryCode);
            outState.putString("encryption_user_name", mNameEdit.getEditableText().toString());
            outState.putString("encryption_need_send_end_message", mNeedEndMessage);
            outState.putString("encryption_activate_audio_record", mActivateAudioRecord);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
