/*
 * Lets the user choose the contacts (email addresses or phone numbers, depending on displayType)
 * that belong to a device, and edit the message sent to them. onCreate loads the device and its
 * receivers of the current type into the receivers map, keyed by slots 1 to 3, and setLayout binds
 * each slot to views whose ids end in the slot number. onActivityResult reads the picked contact
 * from the contacts provider and passes a Receiver to the subclass through onPickResult.
 * handleResult places a receiver into a slot, updates the views and saves it. Deletion runs
 * removeReceiver and then onReceiverRemoved, which moves later slots down, and onPause writes the
 * edited message back into tmpDevice and stores the device.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.ImageUtils;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Receiver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ContactPickerFragment extends Fragment
{
    /**
     * Slot that the next picked contact replaces in handleResult; 0 means append to the next free
     * slot. Because it is static, every instance of every subclass shares it.
     */
    protected static int pickSlot;
    /**
     * Device whose receivers and messages are being edited. getData sets it from the manager's
     * temporary device (edit_type 1) or looks it up by MAC address (edit_type 2).
     */
    protected Device tmpDevice;
    protected AQuery query;

    /**
     * Maps a slot number to its Receiver. getData and the append branch of handleResult use
     * size()+1 as the next key, and onReceiverRemoved moves higher slots down, so the rest of the
     * code assumes the keys run from 1 to size().
     */
    protected Map<Integer, Receiver> receivers = new LinkedHashMap<>();
    /**
     * Its ordinal is stored as Receiver.type, and getData uses it to pick this screen's receivers
     * from the device.
     */
    protected PickContactDisplayType displayType;
    /**
     * Compared with emailContentUri and contactsContentUri in onActivityResult to choose the id
     * column and how the email address is read. It is kept across recreation under "email_uri".
     */
    Uri emailUri;
    private static int photoSizePx;
    private boolean isWizard;
    protected EditText messageEdit;
    /**
     * Written as a side effect of isOverTextLimit and read by buildString straight afterwards for
     * the truncation.
     */
    private int textLimit;
    final private static Uri emailContentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    final private static Uri contactsContentUri = ContactsContract.Contacts.CONTENT_URI;
    protected String pendingText;
    /**
     * Currently shown permission dialog. It is dismissed before a new one opens and in onPause.
     */
    private AlertDialog dialog;
    /**
     * Number of call-permission requests made so far, persisted as "call_permission_count". From
     * the second request on, the denial dialog offers the settings screen instead of another
     * retry.
     */
    int callPermissionCount;
    private SharedPreferences prefs;
    /**
     * Numbers of the last picked contact when it has several. PhoneNumberPickListener indexes this
     * list by the chosen row, so it must stay unchanged while that chooser is open.
     */
    List<String> phoneNumbers = new ArrayList<>();

    /* 根据传递的字符串，设置它的一部分颜色为红色，然后返回构造好的 SpannableStringBuilder
     */
    private SpannableStringBuilder buildSpannedText(String mString, String mName)
    {
        SpannableStringBuilder mResultBuilder = new SpannableStringBuilder();
        SpannableString mSpannableName = new SpannableString(mString);
        mSpannableName.setSpan(new ForegroundColorSpan(Color.RED), mString.indexOf(mName),
                mName.length() + mString.indexOf(mName), 0);
        mResultBuilder.append(mSpannableName);
        return mResultBuilder;
    }

    void requestCallPermission()
    {
        // Runtime permission requests exist only from API 23; on older systems the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT >= 23)
        {
            try
            {
                // Request code 105 is the one onEventMainThread matches when the
                // PermissionResultEvent comes back.
                getActivity().requestPermissions(new String[] {"android.permission.CALL_PHONE"}, 105);
                callPermissionCount++;
                // commit() writes the count synchronously, so the choice between retry and
                // settings survives restarts.
                prefs.edit().putInt("call_permission_count", callPermissionCount).commit();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
    }

    void showDeleteConfirm(int delSlot)
    {
        String title = getResources().getString(R.string.str_sz_del_contact_description);
        String cancel = getResources().getString(R.string.str_cancel);
        String sure = getResources().getString(R.string.str_ok);
        // The same listener is attached to both buttons; DeleteConfirmListener acts only on the
        // positive one.
        showConfirmDialog(getActivity(), new DeleteConfirmListener(this, delSlot), title, cancel, sure);
    }

    private void showConfirmDialog(Activity act, DialogInterface.OnClickListener listener, String title, String cancel, String sure)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(title).setPositiveButton(
                sure, listener).setNegativeButton(cancel, listener);
        builder.create();
        builder.show();
    }

    void showPermissionDialog(boolean retry)
    {
        if (this.getActivity() != null)
        {
            // Closes any earlier permission dialog so that only one is open at a time.
            if (dialog != null)
                dialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // With retry, the positive button asks for the permission again; without it, the
            // button opens the app's settings page. The null negative listener just closes the
            // dialog.
            builder.setMessage(getActivity().getResources().getString(R.string.str_permission_call_phone))
                    .setPositiveButton(retry ? getActivity().getResources().getString(R.string.str_permission_retry) : getActivity().getResources().getString(R.string.str_permission_setting),
                            new PermissionDialogListener(this, retry)).setNegativeButton
                    (getActivity().getResources().getString(R.string.str_cancel), null);
            dialog = builder.create();
            dialog.show();
        }
    }

    boolean isIntentResolvable(Intent intent)
    {
        // True when at least one activity on the device can handle the intent.
        return getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    /* 构造的字符串含有指定姓名*/
    private String formatLimitedName(String str, String mName)
    {
        String formatName;
        int messageNum = str.length();
        // The name is allowed whatever the SMS limit leaves after the rest of the message. For
        // example, with a 60-character message, a 10-character name and a limit of 70, the other
        // text takes 50 characters, so the name may use 20.
        formatName = AppUtils.formatUserName(mName, getTextLimitNum(str) - (messageNum - mName.length()));
        return formatName;
    }

    private void refreshProfileViews()
    {
        // Redraws slots 1 to 3 from the map. View ids are built by name, such as
        // "layout_profile_0" plus the slot, and resolved through getResourceIdByName.
        for (int i = 1; i <= 3; i++)
        {
            // A slot is shown only when it has a receiver with a non-empty address; otherwise it
            // is hidden and its texts are cleared.
            if (receivers.get(i) != null && receivers.get(i).address.length() > 0)
            {
                query.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.VISIBLE);
                query.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text(receivers.get(i).name);
                query.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text(receivers.get(i).address);
                Bitmap bitmap = loadContactPhoto(receivers.get(i).contactId);
                if (bitmap == null)
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).
                            image(R.drawable.img_common_contact_photo_default);
                else
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(bitmap);
            }
            else
            {
                query.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.GONE);
                query.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text("");
                query.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text("");
            }
        }
        // The add-contact area is hidden once three receivers are present.
        query.id(R.id.layout_photo_00).visibility(receivers.size() >= 3 ? View.GONE : View.VISIBLE);
    }

    final void onReceiverRemoved(int position)
    {
        // Must run after removeReceiver has dropped the key. It moves the later receivers down one
        // slot. For example, with slots 1, 2 and 3 and slot 1 removed, 2 moves to 1 and 3 moves to
        // 2, leaving keys 1 and 2. Removing slot 3 needs no move.
        switch (position)
        {
            case 1:
                if (receivers.containsKey(2))
                    receivers.put(1, receivers.remove(2));
                if (receivers.containsKey(3))
                    receivers.put(2, receivers.remove(3));
                break;
            case 2:
                if (receivers.containsKey(3))
                    receivers.put(2, receivers.remove(3));
                break;
            default:
                break;
        }
        refreshProfileViews();
    }

    private int getPhotoSizePx()
    {
        int photoSizePx;
        // Takes the width of the default contact photo bitmap and converts it with
        // ImageUtils.convertPixelsToDp. onCreate stores the result in the static field.
        photoSizePx = (int) ImageUtils.convertPixelsToDp(((BitmapDrawable) getResources().
                getDrawable(R.drawable.img_common_contact_photo_default)).getBitmap().getWidth(), getActivity().getApplicationContext());
        return photoSizePx;
    }

    /*根据传递的position，删除对应的receiver */
    final void removeReceiver(int position)
    {
        // The database row is deleted first, while the receiver can still be read from the map.
        deleteReceiverInDatabase(receivers.get(position));
        receivers.remove(position);
    }

    /* 判断传递的string 是否超出文本长度限制了
     */
    private boolean isOverTextLimit(String str, String mName)
    {
        // Counts only the text around the name against the limit and also stores the limit in
        // textLimit. For example, an 80-character message with a 5-character name leaves 75, which
        // is over a limit of 70.
        return (str.length() - mName.length()) > (textLimit = getTextLimitNum(str));
    }

    /* 判断传递的 receiver 是否与这个Fragment 中已存在的receiver 重复了
     */
    protected boolean IsDuplicate(Receiver receiver)
    {
        // Only the address is compared, with exact equality, across all slots; name and contactId
        // play no part.
        boolean boReturn = false;
        Iterator iter = receivers.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Receiver val = (Receiver)entry.getValue();
            if(receiver.address.equals(val.address))
            {
                boReturn = true;
                break;
            }
        }
        return boReturn;
    }

    protected SpannableStringBuilder buildString(String str, final String mName, boolean isSms)
    {
        SpannableStringBuilder mBuilder;
        // An over-limit SMS is cut to textLimit characters. The substring is always long enough,
        // because its length minus the name already exceeds textLimit.
        if (isSms && isOverTextLimit(str, mName))
        {
            String mString = str.substring(0, textLimit);
            mBuilder = new SpannableStringBuilder();
            SpannableString mSpannableString = new SpannableString(mString);
            mSpannableString.setSpan(new ForegroundColorSpan(Color.RED), mString.indexOf(mName),
                    (mName.length() + mString.indexOf(mName) > textLimit) ? textLimit : (mName.length() + mString.indexOf(mName)), 0);
            mBuilder.append(mSpannableString);
        }
        else
        {
            String mString, mNameTmp;
            // Otherwise the text is rebuilt from the resource template rather than taken from str.
            // SMS uses the name shortened by formatLimitedName and email uses the full name, which
            // is then coloured red.
            mNameTmp = isSms ? formatLimitedName(str, mName) : mName;
            mString = isSms ? String.format(getActivity().getResources().getString(R.string.str_default_sms_message), mNameTmp)
                    : String.format(getActivity().getResources().getString(R.string.str_default_mail_message), mNameTmp);
            mBuilder = buildSpannedText(mString, mNameTmp);
        }
        return mBuilder;
    }

    protected void deleteReceiverInDatabase(Receiver receiver)
    {
        AppServices.getDatabaseHelper();
        DatabaseHelper.deleteReceiver(receiver);
    }

    protected void getData()
    {
        // edit_type 1 works on the manager's new temporary device; edit_type 2 looks up an
        // existing device by "device_mac_address".
        if (getArguments().getInt("edit_type") == 1)
        {
            // The user name comes from the encrypted "wiso" preferences and fills the default
            // templates.
            String mName = EncryptedPrefs.getEncryptedString(getActivity().getApplicationContext().
                    getSharedPreferences("wiso", Context.MODE_PRIVATE), "user_name", "encryption_user_name");
            tmpDevice= AppServices.getBleDeviceManager().getNewTmpDevice();
            // Default messages are filled in only when none is stored, so text the user has
            // already edited is kept.
            if (tmpDevice.smsMessage == null)
            {
                String mString = String.format(getActivity().getResources().getString(R.string.str_default_sms_message), mName);
                SpannableStringBuilder mBuilder = buildString(mString, mName, true);
                tmpDevice.smsMessage = mBuilder.toString();
            }
            if (tmpDevice.emailMessage == null)
            {
                String mString = String.format(getActivity().getResources().getString(R.string.str_default_mail_message), mName);
                SpannableStringBuilder mBuilder = buildString(mString, mName, false);
                tmpDevice.emailMessage = mBuilder.toString();
            }
        }
        else if (getArguments().getInt("edit_type") == 2)
        {
            tmpDevice = AppServices.getBleDeviceManager().getDevice(getArguments().getString("device_mac_address"));
        }
        //从数据库查询相应的数据到Fragment
        for (Receiver it : tmpDevice.getReceivers())
        {
            // Keeps only the receivers of this screen's type and numbers them 1, 2, 3 in the order
            // the device returns them.
            if (it.type == displayType.ordinal())
                receivers.put(receivers.size() + 1, it);
        }
    }

    protected int getResourceIdByName(String strName)
    {
        // getIdentifier returns 0 when no id of that name exists.
        return getResources().getIdentifier(strName, "id", getActivity().getPackageName());
    }

    public int getTextLimitNum(String messageString)
    {
        int limitNum = 0;
        if (messageString != null && !"".equals(messageString))
        {
            // Element 3 of calculateLength is the encoding code unit size. Any encoding other
            // than 7-bit GSM gets emergency_sms_text_limit. Null or empty text uses the 7-bit
            // limit.
            int size[] = SmsMessage.calculateLength(messageString, false);
            if (size[3] != SmsMessage.ENCODING_7BIT)
                limitNum = getActivity().getResources().getInteger(R.integer.emergency_sms_text_limit);
            else
                limitNum = getActivity().getResources().getInteger(R.integer.emergency_sms_text_7_bit_limit);
        } else limitNum = getActivity().getResources().getInteger(R.integer.emergency_sms_text_7_bit_limit);
        return limitNum;
    }

    protected void handleResult(Receiver receiver)
    {
        // A duplicate address is rejected with a dialog; an "@" in the address selects the email
        // wording.
        if (IsDuplicate(receiver))
            showProfileDuplicateDialog(receiver.address.contains("@") ? "email" : "phone_number");
        else
        {
            Bitmap mBitmap = loadContactPhoto(receiver.contactId);
            // When pickSlot is set, that slot is replaced and the old receiver's row is deleted.
            // Otherwise the receiver goes into slot size()+1 and its layout is made visible.
            if (pickSlot != 0)
            {
                if (mBitmap == null)
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(pickSlot))).
                            image(R.drawable.img_common_contact_photo_default);
                else
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(pickSlot))).image(mBitmap);
                query.id(getResourceIdByName("text_name_0" + String.valueOf(pickSlot))).text(receiver.name);
                query.id(getResourceIdByName("text_detail_0" + String.valueOf(pickSlot))).text(receiver.address);
                deleteReceiverInDatabase(receivers.get(pickSlot));
                receivers.put(pickSlot, receiver);
            }
            else
            {
                // The views are filled before the put, because size()+1 must still name the new
                // slot; after the put it would point one slot further.
                query.id(getResourceIdByName("layout_profile_0" + String.valueOf(receivers.size() + 1))).visibility(View.VISIBLE);
                if (mBitmap == null)
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(receivers.size() + 1))).
                            image(R.drawable.img_common_contact_photo_default);
                else
                    query.id(getResourceIdByName("img_photo_0" + String.valueOf(receivers.size() + 1))).image(mBitmap);
                query.id(getResourceIdByName("text_name_0" + String.valueOf(receivers.size() + 1))).text(receiver.name);
                query.id(getResourceIdByName("text_detail_0" + String.valueOf(receivers.size() + 1))).text(receiver.address);
                receivers.put(receivers.size() + 1, receiver);
            }

            new Select().from(Receiver.class).where("type=?", 0).execute();
            // Links the receiver to tmpDevice and to this screen's type before storing it.
            saveToDatabase(receiver);
            query.id(R.id.layout_photo_00).visibility(receivers.size() >= 3 ? View.GONE : View.VISIBLE);
            // In the wizard for a new device, filling the third slot stops the pulsing animation
            // that setLayout started.
            if (getArguments().getInt("edit_type") == 1)
                if (receivers.size() == 3)
                {
                    View view = query.id(R.id.layout_photo_00).getView();
                    if (isWizard)
                        view.clearAnimation();
                }
        }
    }

    protected Bitmap loadContactPhoto(String contactId)
    {
        // contactId must be a numeric string, because Long.valueOf throws otherwise.
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
        InputStream photoIS = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contactUri);
        // Returns null when the contact has no photo; callers then show the default image.
        return photoIS == null ? null : BitmapFactory.decodeStream(photoIS);
    }

    public Receiver newNumberReceiver(String contactId, String contactName, String numberText)
    {
        // Only id, name and address are set here; saveToDatabase adds the device and type later.
        Receiver newNumberReceiver = new Receiver();
        newNumberReceiver.contactId = contactId;
        newNumberReceiver.name = contactName;
        newNumberReceiver.address = numberText;
        return newNumberReceiver;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Cursor c = null;
        super.onActivityResult(requestCode, resultCode, data);
        // 3002 is the request code onEventMainThread uses when it launches the picker; other
        // results are ignored.
        switch (requestCode)
        {
            case 3002:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = data.getData();
                    c = getActivity().getContentResolver().query(uri, null, null, null, null);
                    if (c.moveToFirst())
                    {
                        // Get the contact's display name
                        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String contactId;

                        /*
                        showNoEmailDialog(); 显示无email地址的提示对话框，不再放入receiver 中
                        如果有email，就获取对应的地址，调用this.OnPickResult，创建一个新的Receiver对象
                         */
                        if (emailUri != null && emailUri.equals(contactsContentUri))
                            contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        else
                            contactId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        switch(displayType)
                        {
                            case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
                                String emailAddress = "";
                                // A row picked from the Email table holds the address itself.
                                // Otherwise all emails of the contact are queried, and the last
                                // one returned is kept.
                                if (emailUri.equals(emailContentUri))
                                {
                                    emailAddress = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                }
                                else
                                {
                                    Cursor emailCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{contactId}, null);
                                    if (emailCursor != null)
                                    {
                                        while (emailCursor.moveToNext()) {
                                            emailAddress = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                        }
                                        emailCursor.close();
                                    }
                                }
                                // A contact without an email address produces the no-email dialog
                                // and no receiver.
                                if (emailAddress.length() > 0)
                                {
                                    Receiver receiver = new Receiver();
                                    receiver.contactId = contactId;
                                    receiver.name = name;
                                    receiver.address = emailAddress;
                                    this.onPickResult(receiver);
                                }
                                else
                                {
                                    showNoEmailDialog();
                                }
                                c.close();
                                break;
                            case PICK_CONTACT_DISPLAY_TYPE_CALL:
                            case PICK_CONTACT_DISPLAY_TYPE_SMS:
                                //获取资源标识符
                                uri = data.getData();
                                if (uri != null)
                                {
                                    try
                                    {
                                        //查询选中记录的数据类型
                                        c.close();
                                        c = getActivity().getContentResolver().query(uri, new String[]{
                                                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},null,null,null);
                                        if (c != null && c.moveToFirst())
                                        {
                                            this.onPickResult(newNumberReceiver(contactId, name, c.getString(0)));
                                        }
                                    }
                                    finally
                                    {
                                        if (c != null)
                                            c.close();
                                    }
                                }
                                else
                                {
                                    //未选中，就选默认的，并且显示快速选号dialog
                                    boolean hasPhone = Boolean.parseBoolean(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1") ? "true" : "false");
                                    if (hasPhone)
                                    {
                                        Cursor pc = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                                        phoneNumbers.clear();
                                        String phoneNumber = null;
                                        while (pc.moveToNext())
                                        {
                                            phoneNumber = pc.getString(pc.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                            phoneNumbers.add(phoneNumber);
                                        }
                                        // Several numbers open a chooser whose row index
                                        // PhoneNumberPickListener maps back into phoneNumbers; a
                                        // single number is used directly.
                                        if (phoneNumbers.size() > 1)
                                        {
                                            CharSequence items[] = new CharSequence[phoneNumbers.size()];
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            items = phoneNumbers.toArray(items);
                                            builder.setItems(items, new PhoneNumberPickListener(this, contactId, name));
                                            builder.show();
                                        }
                                        else
                                            this.onPickResult(newNumberReceiver(contactId, name, phoneNumber));
                                        pc.close();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the uri saved by onSaveInstanceState, so that a result arriving after
        // recreation is read the right way.
        if (savedInstanceState != null)
        {
            String uriStr = savedInstanceState.getString("email_uri");
            if (uriStr != null)
                emailUri = Uri.parse(uriStr);
        }
        photoSizePx = getPhotoSizePx();
        isWizard = getArguments().getBoolean("is_wizard");
        // getData needs the fragment arguments and the activity resources, so it runs here before
        // any view is bound.
        getData();
        prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // Reloads the request count so the choice between retry and settings carries over between
        // sessions.
        callPermissionCount = prefs.getInt("call_permission_count", 0);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public void onEventMainThread(PermissionResultEvent event)
    {
        // Handles the answer to requestCallPermission. An empty grantResults array, as on a
        // cancelled request, does nothing.
        if (event.requestCode == 105)
        {
            if (event.grantResults.length > 0)
            {
                if (event.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_PICK);
                    ContactPickerFragment.this.pickSlot = 0;
                    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    // On grant, the phone picker opens with pickSlot 0, so the picked number is
                    // appended.
                    startActivityForResult(intent, 3002);
                }
                else
                {
                    // On denial, a count of 0 or 1 gives the retry dialog; from 2 on, the dialog
                    // points to the settings screen.
                    if (callPermissionCount < 2)
                    {
                        showPermissionDialog(true);
                    }
                    else
                    {
                        showPermissionDialog(false);
                    }
                }
            }
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Copies the edited text into the message field of the current type; the call type has no
        // message.
        switch (displayType)
        {
            case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
                tmpDevice.emailMessage = query.id(R.id.edit_message).getEditText().getText().toString();
                break;
            case PICK_CONTACT_DISPLAY_TYPE_SMS:
                tmpDevice.smsMessage = query.id(R.id.edit_message).getEditText().getText().toString();
                break;
            default:
                break;
        }
        AppServices.getDatabaseHelper();
        DatabaseHelper.insertDevice(tmpDevice);
        // The permission dialog is dismissed so that it does not outlive the paused screen.
        if (this.dialog != null)
        {
            this.dialog.dismiss();
        }
    }

    /**
     * Receives every picked contact, from onActivityResult and from PhoneNumberPickListener;
     * handleResult is the shared placement routine.
     */
    public abstract void onPickResult(Receiver Receiver);

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeping emailUri lets onActivityResult read the picker row correctly after the fragment
        // is recreated.
        if (emailUri != null)
            outState.putString("email_uri", emailUri.toString());
        if (getArguments().getInt("edit_type") == 1)
        {
            outState.putBoolean("is_need_reload_tmp_device_info",true);
        }
    }

    //将传入的receiver 保存到 databse
    protected void saveToDatabase(Receiver Receiver)
    {
        // Sets the owner device and the type ordinal, so getData finds this receiver again for the
        // same screen.
        Receiver.device = tmpDevice;
        Receiver.type = displayType.ordinal();
        AppServices.getDatabaseHelper();
        DatabaseHelper.insertReceiver(Receiver);
    }

    protected void setLayout()
    {
        // Wires the remove buttons 0 to 3 and the pick buttons 0 to 4, each listener holding its
        // own index.
        for (int i = 0; i <= 4; i++)
        {
            if (i < 4)
                query.id(getResourceIdByName("btn_remove_0" + String.valueOf(i))).clicked(new RetryClickListener(this, i));
            query.id(getResourceIdByName("btn_pick_contact_0" + String.valueOf(i))).clicked(new PickContactClickListener(this, displayType, i));
        }
        // Relies on the keys running from 1 to size(), because receivers.get(i) is read without a
        // null check.
        for (int i = 1; i <= receivers.size(); i++)
        {
            query.id(getResourceIdByName("layout_profile_0" + String.valueOf(i))).visibility(View.VISIBLE);
            query.id(getResourceIdByName("text_name_0" + String.valueOf(i))).text(receivers.get(i).name);
            query.id(getResourceIdByName("text_detail_0" + String.valueOf(i))).text(receivers.get(i).address);
            Bitmap mBitmap = loadContactPhoto(receivers.get(i).contactId);
            if (mBitmap == null)
                query.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(R.drawable.img_common_contact_photo_default);
            else
                query.id(getResourceIdByName("img_photo_0" + String.valueOf(i))).image(mBitmap, 146f);
        }
        query.id(R.id.layout_photo_00).visibility(receivers.size() >= 3 ? View.GONE : View.VISIBLE);
        if (getArguments().getInt("edit_type") == 1)
        {
            View mView = query.id(R.id.layout_photo_00).getView();
            if (isWizard)
            {
                // The add area pulses from 0.1 to full opacity every second without end, until
                // handleResult clears it.
                AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
                animation.setDuration(1000);
                animation.setStartOffset(0);
                animation.setRepeatCount(Animation.INFINITE);
                mView.startAnimation(animation);
            }
        }
        String mName = EncryptedPrefs.getEncryptedString(getActivity().getApplicationContext().
                getSharedPreferences("wiso", Context.MODE_PRIVATE), "user_name", "encryption_user_name");
        String mString;
        SpannableStringBuilder mBuilder;
        switch (displayType)
        {
            case PICK_CONTACT_DISPLAY_TYPE_EMAIL:
                mString = String.format(getActivity().getResources().getString(R.string.str_default_mail_message), mName);
                mBuilder = buildString(mString, mName, false);
                // The default template is rebuilt with the current name. A stored message equal to
                // it is shown with the red name; any other text is set plainly.
                if (tmpDevice.emailMessage.equals(mBuilder.toString()))
                    messageEdit.setText(mBuilder, TextView.BufferType.SPANNABLE);
                else
                    query.id(R.id.edit_message).text(tmpDevice.emailMessage);
                break;
            case PICK_CONTACT_DISPLAY_TYPE_SMS:
                mString = String.format(getActivity().getResources().getString(R.string.str_default_sms_message), mName);
                mBuilder = buildString(mString, mName, true);
                if (tmpDevice.smsMessage.equals(mBuilder.toString()))
                    messageEdit.setText(mBuilder, TextView.BufferType.SPANNABLE);
                else
                    query.id(R.id.edit_message).text(tmpDevice.smsMessage);
                break;
            default:
                break;
        }
    }

    protected void showNoEmailDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.str_sz_error_no_email);
        // The single OK button has a null listener, so pressing it only closes the dialog.
        builder.setNeutralButton(R.string.str_ok, null);
        builder.show();
    }

    protected void showProfileDuplicateDialog(String contactType)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // "email" selects the email-exists message; any other value selects the phone message.
        if (contactType.equals("email"))
            builder.setMessage(R.string.str_sz_contact_mail_exists);
        else
            builder.setMessage(R.string.str_sz_contact_phone_exists);
        builder.setNeutralButton(R.string.str_ok, null);
        builder.show();
    }
}
