/*
 * Drives the add-device wizard against simulated buttons and contacts. A scan lists the buttons,
 * choosing one opens the personal profile, and the profile's next button starts
 * EditDeviceActivity, whose pager pages collect a photo and SMS, email and call recipients before
 * done connects and registers the button. The helpers chain in that order: choose scans and opens
 * the profile, fillProfile completes it, and throughProfile grants the accounts permission,
 * presses next and hands back the started activity through openEditPages. Tests read results from
 * the BLE device manager in AppServices, the encrypted "wiso" preferences and the latest alert
 * dialog, so any step that shows another dialog changes what dialog() returns.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.host.ContactsStandIn;
import com.alrono.wisoapp.host.PhotosStandIn;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.Screen;
import com.alrono.wisoapp.host.SimulatedButton;
import com.alrono.wisoapp.view.Other.DeviceItem;
import com.alrono.wisoapp.view.Other.WisoListFragment;
import com.alrono.wisoapp.view.Other.WisoMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class AddDeviceTest extends SignedInBase {
    /**
     * The two button addresses differ only in their last byte; FIRST is the one most flows choose.
     */
    static final String FIRST = "AA:BB:CC:00:00:11";
    static final String SECOND = "AA:BB:CC:00:00:12";

    /**
     * Registers both buttons with different names and versions, three contacts (Dad has no email)
     * and the call permission, so every test starts from the same scan results and address book.
     */
    @Override
    protected void beforeLaunch() {
        SimulatedButton.add(FIRST, "WISO", 150, "A1.0.60");
        SimulatedButton.add(SECOND, "Safety Companion", 150, "A1.0.61");
        ContactsStandIn.addContact("Mum", new String[]{"+8613800000001"}, new String[]{"mum@example.com"});
        ContactsStandIn.addContact("Dad", new String[]{"+8613800000002"}, new String[]{});
        ContactsStandIn.addContact("Bro", new String[]{"+8613800000003"}, new String[]{"bro@example.com"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    /**
     * Robolectric's most recently shown alert dialog; it stays the last one shown even after it is
     * dismissed, so assertions must follow the step that shows it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Scans, chooses the button at the address and returns the profile screen. */
    private PersonalProfileFragment choose(String address) {
        // One simulated second lets the scan fill the list before it is searched.
        host.runFor(Duration.ofSeconds(1));
        AddDeviceFragment scan = (AddDeviceFragment) host.activity().getFragmentManager().findFragmentByTag("AddDeviceFragment");
        ListView list = scan.getListView();
        // Every row whose device address matches is clicked, since the loop does not stop at the
        // first hit; with no match nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.bluetooth.BluetoothDevice) list.getAdapter().getItem(i)).getAddress().equals(address)) {
                list.performItemClick(null, i, i);
            }
        }
        host.idle();
        // The cast fails with a ClassCastException if the click did not bring the profile to the
        // front, for example when the address was not found.
        return (PersonalProfileFragment) Screen.top(host.activity());
    }

    /**
     * Fills the name and email fields and then selects a country; the caller still has to press
     * next for anything to be saved.
     */
    private void fillProfile(PersonalProfileFragment profile, String name) {
        ((EditText) profile.getView().findViewById(R.id.edit_user_name)).setText(name);
        ((EditText) profile.getView().findViewById(R.id.edit_notify_email)).setText("me@example.com");
        host.tap(R.id.btn_country);
        WisoListFragment countries = (WisoListFragment) Screen.top(host.activity());
        for (int i = 0; i < countries.getListAdapter().getCount(); i++) {
            // The country rows reuse DeviceItem, with the country code held in address; choosing
            // "CN" is what later stores "86" as the country code.
            if (((DeviceItem) countries.getListAdapter().getItem(i)).address.equals("CN")) {
                countries.getListView().performItemClick(null, i, i);
            }
        }
        host.idle();
    }

    /** The wizard's edit screen as the profile's next button starts it. */
    private ActivityController<EditDeviceActivity> openEditPages() {
        // The profile starts the wizard with edit_type 1; a missing extra reads as 0 and fails
        // here.
        assertEquals(1, host.screenInFront().getIntExtra("edit_type", 0));
        return host.openStartedActivity(EditDeviceActivity.class);
    }

    /**
     * Answers the activity's next start-for-result with RESULT_OK and the contact URI for value,
     * so a pick button must have been clicked first, or started is null.
     */
    private void pick(Activity activity, String value) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(ContactsStandIn.pick(value)));
        host.idle();
    }

    /**
     * Moves the pager to position without animation and returns that page's fragment view, or null
     * when the item is not a support Fragment.
     */
    private static View page(EditDeviceActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        // instantiateItem is called twice, once for the type check and once for the cast, and both
        // calls are expected to give the same fragment already held by the FragmentPagerAdapter.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, position) instanceof android.support.v4.app.Fragment
                ? ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView() : null;
    }

    /**
     * The shared route into the edit pages for FIRST or SECOND, with the profile completed as
     * "Alice".
     */
    private ActivityController<EditDeviceActivity> throughProfile(String address) {
        PersonalProfileFragment profile = choose(address);
        fillProfile(profile, "Alice");
        // Granting the accounts permission before next lets the tap go straight on to start the
        // wizard, with no permission request to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        host.tap(R.id.btn_next);
        return openEditPages();
    }

    @Test
    public void aScanListsBothButtonsAndChoosingOneOpensTheProfile() {
        host.runFor(Duration.ofSeconds(1));
        AddDeviceFragment scan = (AddDeviceFragment) Screen.top(host.activity());

        // Both buttons added in beforeLaunch must appear after one second of scanning.
        assertEquals(2, scan.getListAdapter().getCount());
        PersonalProfileFragment profile = choose(SECOND);
        assertNotNull(profile);
        // Choosing a row copies its address and name into the manager's new temporary device,
        // which the later wizard pages fill in.
        assertEquals(SECOND, AppServices.getBleDeviceManager().getNewTmpDevice().macAddress);
        assertEquals("Safety Companion", AppServices.getBleDeviceManager().getNewTmpDevice().deviceName);
    }

    @Test
    public void theProfileIsSavedEncryptedAndAnEmptyNameIsRefused() {
        PersonalProfileFragment profile = choose(FIRST);
        // Pressing next on an untouched profile must be refused with the fill-in message.
        host.tap(R.id.btn_next);
        assertEquals("Please fill in all the fields.", shadowOf(dialog()).getMessage().toString());

        fillProfile(profile, "Alice");
        ((Switch) profile.getView().findViewById(R.id.checkbox_end_message)).setChecked(true);
        ((Switch) profile.getView().findViewById(R.id.checkbox_record_audio)).setChecked(true);
        // Switching recording on asks for the microphone permission straight away, before next is
        // pressed.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
        host.tap(R.id.btn_next);
        // The accounts question is allowed, as the system answers it over the profile.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The int array starts with a zero, which is PERMISSION_GRANTED, so the profile sees the
        // accounts permission as granted and can go on.
        host.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        host.idle();

        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0);
        // Each value is read back through its key and its encryption key, so these checks pass
        // only if it was written encrypted.
        assertEquals("Alice", EncryptedPrefs.getEncryptedString(prefs, "user_name", "encryption_user_name"));
        assertEquals("me@example.com", EncryptedPrefs.getEncryptedString(prefs, "notify_email", "encryption_notify_email"));
        // "86" is the dialling code saved for the "CN" choice.
        assertEquals("86", EncryptedPrefs.getEncryptedString(prefs, "country_code", "encryption_country_code"));
        assertEquals("true", EncryptedPrefs.getEncryptedString(prefs, "need_send_end_message", "encryption_need_send_end_message"));
        openEditPages();
    }

    @Test
    public void recordingSwitchedOffWithoutItsPermissionIsKeptOffAndTheProfileSurvivesARecreation() throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0);
        // Starts with recording stored as on, so that switching it off is a real change to be
        // saved.
        prefs.edit().putString("encryption_activate_audio_record", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "true")).commit();
        PersonalProfileFragment profile = choose(FIRST);
        fillProfile(profile, "Alice");
        ((Switch) profile.getView().findViewById(R.id.checkbox_record_audio)).setChecked(false);
        // Switching recording off must not ask for any permission.
        assertNull(shadowOf(host.activity()).getLastRequestedPermission());

        // The name and country set before the recreation must outlive it, because the next tap
        // after it saves them.
        host.recreate();
        host.tap(R.id.btn_next);
        // The stored "true" is overwritten with "false", and the country chosen before the
        // recreation is still saved as "86".
        assertEquals("false", EncryptedPrefs.getEncryptedString(prefs, "activate_audio_record", "encryption_activate_audio_record"));
        assertEquals("86", EncryptedPrefs.getEncryptedString(prefs, "country_code", "encryption_country_code"));
    }

    @Test
    public void theCountryListIsSortedWithDiallingCodes() {
        choose(FIRST);
        host.tap(R.id.btn_country);
        WisoListFragment countries = (WisoListFragment) Screen.top(host.activity());

        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.getListAdapter().getCount(); i++) {
            names.add(((DeviceItem) countries.getListAdapter().getItem(i)).name);
        }
        List<String> sorted = new ArrayList<>(names);
        // The expected order is a case-insensitive sort of the same names, so any other order
        // fails the comparison.
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, names);
        assertTrue(names.size() > 30);
        // The info field holds the dialling code, for example "81" for Japan; if Japan were
        // missing, indexOf would give -1 and getItem would fail.
        assertEquals("81", ((DeviceItem) countries.getListAdapter().getItem(names.indexOf("Japan"))).info);
    }

    @Test
    public void theEditPagesPickContactsRefuseDuplicatesAndCountTheSms() {
        ActivityController<EditDeviceActivity> edit = throughProfile(FIRST);
        EditDeviceActivity activity = edit.get();

        // Page 1 holds the SMS recipients, page 2 the email recipients and page 3 the call
        // recipient, matching receiver types 0, 1 and 2.
        View sms = page(activity, 1);
        sms.findViewById(R.id.btn_pick_contact_00).performClick();
        pick(activity, "+8613800000001");
        sms.findViewById(R.id.btn_pick_contact_00).performClick();
        pick(activity, "+8613800000002");
        sms.findViewById(R.id.btn_pick_contact_00).performClick();
        // Dad's number is picked a second time, and it must be refused with a dialog instead of
        // being added again.
        pick(activity, "+8613800000002");
        assertEquals("This phone number is already added.", shadowOf(dialog()).getMessage().toString());
        ((EditText) sms.findViewById(R.id.edit_message)).setText("Help me");
        // Typing a message shows the SMS character count.
        assertEquals(View.VISIBLE, sms.findViewById(R.id.text_content_count).getVisibility());

        View email = page(activity, 2);
        email.findViewById(R.id.btn_pick_contact_00).performClick();
        pick(activity, "mum@example.com");
        View call = page(activity, 3);
        call.findViewById(R.id.btn_pick_contact_00).performClick();
        pick(activity, "+8613800000003");

        Device device = AppServices.getBleDeviceManager().getNewTmpDevice();
        List<String> kept = new ArrayList<>();
        for (Receiver receiver : device.getReceivers()) {
            kept.add(receiver.type + ":" + receiver.name + ":" + receiver.address);
        }
        // Receivers are kept in the order picked, as type, contact name and address, and the
        // duplicate Dad is absent.
        assertEquals(List.of("0:Mum:+8613800000001", "0:Dad:+8613800000002", "1:Mum:mum@example.com", "2:Bro:+8613800000003"), kept);

        // Back, then cancel in the quit question: the wizard stays with its contacts.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling the quit question must leave all four receivers on the temporary device.
        assertEquals(4, device.getReceivers().size());
    }

    @Test
    public void doneConnectsSavesTheButtonAndTellsTheServer() {
        ActivityController<EditDeviceActivity> edit = throughProfile(FIRST);
        EditDeviceActivity activity = edit.get();
        View sms = page(activity, 1);
        sms.findViewById(R.id.btn_pick_contact_00).performClick();
        pick(activity, "+8613800000001");
        // Done is pressed from the last page, after only a single SMS recipient has been picked.
        page(activity, 3);
        activity.findViewById(R.id.btn_done).performClick();
        // Six simulated seconds cover the connection to the button and the save.
        host.runFor(Duration.ofSeconds(6));

        assertTrue(activity.isFinishing());
        // After done the device is read by its address and no longer as the temporary device, so
        // it must have been saved as a real device.
        Device device = AppServices.getBleDeviceManager().getDevice(FIRST);
        assertTrue(device.active);
        assertNotNull(device.registerDate);
        assertEquals(1, device.getReceivers().size());
        // The base class's user must come to see the button's status on the server as "wiso-v1";
        // waitFor polls until then.
        assertTrue(host.waitFor(() -> "wiso-v1".equals(user.deviceStatus.get(FIRST))));
        host.returnFrom(edit);
        // Ten more seconds let the main screen come to the front and list the single saved button.
        host.runFor(Duration.ofSeconds(10));
        assertTrue(Screen.top(host.activity()) instanceof WisoMainFragment);
        assertEquals(1, ((ListView) host.activity().findViewById(R.id.list_device)).getAdapter().getCount());
        // One picked SMS recipient gives defaultSmsType 1.
        assertEquals(1, AppServices.getBleDeviceManager().getDevice(FIRST).defaultSmsType);
    }

    @Test
    public void aButtonThatDoesNotAnswerShowsTheRetryDialog() {
        ActivityController<EditDeviceActivity> edit = throughProfile(FIRST);
        // Switching the button off before done makes the connection attempt fail.
        SimulatedButton.at(FIRST).powerOff();
        page(edit.get(), 3);
        edit.get().findViewById(R.id.btn_done).performClick();
        // Fifty simulated seconds let the attempt time out and show the retry dialog.
        host.runFor(Duration.ofSeconds(50));

        assertEquals("Please check that your WISO is on and near the phone.", shadowOf(dialog()).getMessage().toString());
        SimulatedButton.at(FIRST).powerOn();
        // The neutral button retries once the button is back on, and six seconds are enough for it
        // to become active.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.runFor(Duration.ofSeconds(6));
        assertTrue(AppServices.getBleDeviceManager().getDevice(FIRST).active);
    }

    @Test
    public void editingLaterChangesARecipient() {
        // Builds an already registered button with one SMS recipient straight in the database,
        // bypassing the wizard.
        Device device = new Device();
        device.deviceName = "WISO";
        device.macAddress = FIRST;
        device.active = true;
        device.smsMessage = "Alice needs help.";
        device.emailMessage = "Alice needs help.";
        device.save();
        Receiver old = new Receiver();
        old.device = device;
        old.type = 0;
        old.name = "Mum";
        old.address = "+8613800000001";
        old.contactId = "1";
        old.save();
        // The manager is reloaded so it sees the rows saved directly.
        AppServices.getBleDeviceManager().reloadDevices();

        // edit_type 2 opens the wizard on the saved device named by device_mac_address instead of
        // on the temporary device.
        Intent intent = new Intent().putExtra("edit_type", 2).putExtra("device_mac_address", FIRST);
        EditDeviceActivity activity = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
        View sms = page(activity, 1);
        // The pick button inside layout_profile_01 changes that existing recipient.
        sms.findViewById(R.id.layout_profile_01).findViewById(R.id.btn_pick_contact_01).performClick();
        pick(activity, "+8613800000002");

        List<Receiver> receivers = AppServices.getBleDeviceManager().getDevice(FIRST).getReceivers();
        assertEquals(1, receivers.size());
        // Picking Dad replaces Mum instead of adding a second recipient, so the count stays at 1.
        assertEquals("Dad", receivers.get(0).name);
    }

    @Test
    public void aPhotoFromTheAlbumOrTheCameraIsCroppedAndKept() throws Exception {
        PhotosStandIn.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A 640 by 480 photo in the album, wider than it is high, so the squareness checked below
        // comes from the crop.
        Uri photo = PhotosStandIn.addPhoto(640, 480, 0x3366CC);
        EditDeviceActivity activity = throughProfile(FIRST).get();
        // Page 2 is shown before page 0, so the photo page is reached by paging back to it.
        page(activity, 2);
        View page = page(activity, 0);

        page.findViewById(R.id.btn_device_photo).performClick();
        host.idle();
        // Item 0 of the photo dialog chooses the album; item 1, used below, chooses the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.idle();
        // Storage is allowed when asked (0 is PERMISSION_GRANTED).
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The int array is filled with zeros, so every requested permission is answered as
        // granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        host.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
        host.idle();

        String path = AppServices.getBleDeviceManager().getNewTmpDevice().photoPath;
        // The kept photo is a non-empty file at the path stored on the temporary device.
        assertTrue(path, new java.io.File(path).length() > 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.img_device_photo).getVisibility());
        android.graphics.Bitmap kept = android.graphics.BitmapFactory.decodeFile(path);
        // The 640 by 480 photo comes back square, so it was cropped.
        assertEquals(kept.getWidth(), kept.getHeight());

        page.findViewById(R.id.btn_device_photo).performClick();
        host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The camera writes a 480 by 640 shot where the capture intent asks, and the result
        // carries no data intent.
        PhotosStandIn.shoot(capture.intent, 480, 640, 0xCC3333);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        host.idle();
        String shot = AppServices.getBleDeviceManager().getNewTmpDevice().photoPath;
        // The shot must be kept under a different path from the album photo.
        assertTrue(shot, !shot.equals(path) && new java.io.File(shot).length() > 0);

        // An album that answers with files: a picture is kept, a file that is no picture is not.
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        java.io.File notAPicture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        java.nio.file.Files.write(notAPicture.toPath(), "shopping list".getBytes());
        List<String> paths = new ArrayList<>();
        for (java.io.File file : new java.io.File[]{picture, notAPicture}) {
            // As on a phone, data that is no picture decodes to nothing.
            org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(file == picture);
            page.findViewById(R.id.btn_device_photo).performClick();
            host.idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            host.idle();
            ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            host.idle();
            paths.add(AppServices.getBleDeviceManager().getNewTmpDevice().photoPath);
        }
        // The PNG is kept as a file, while the text file leaves the photo path as the empty
        // string.
        assertTrue(paths.toString(), new java.io.File(paths.get(0)).length() > 0);
        assertEquals("", paths.get(1));
    }
}
