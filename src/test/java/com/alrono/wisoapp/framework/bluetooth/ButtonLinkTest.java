/*
 * Checks how the app handles two stored buttons that are registered before launch, both as Device
 * rows and as simulated radios. Each test moves simulated time forward through the host. It then
 * reads the result from the BLE device manager, from Robolectric's notification and dialog
 * shadows, from the device list and details views, from what each SimulatedButton was written, or
 * from what the ReplacementServer recorded. Tests that use the list or expect dialogs call
 * closeWizard first.
 */
package com.alrono.wisoapp.framework.bluetooth;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Received;
import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.Util.events.UpdateMessage;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.Screen;
import com.alrono.wisoapp.host.SimulatedButton;
import com.alrono.wisoapp.view.DeviceList.DeviceInfoFragment;
import com.alrono.wisoapp.view.DeviceList.EditDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class ButtonLinkTest extends SignedInBase {
    /**
     * The two MACs key both the stored Device rows and the SimulatedButton entries, so the app
     * matches each saved device to a radio it can reach.
     */
    static final String WHISTLE = "AA:BB:CC:00:00:01";
    static final String COMPANION = "AA:BB:CC:00:00:02";
    /**
     * Kept so the removal test can check afterwards that this device's receiver rows are gone.
     */
    private Device whistleDevice;

    /**
     * Saves an active Device row and returns it so receivers can point at it. The details test
     * expects this registerDate reformatted in its label.
     */
    static Device store(String mac, String name) {
        Device device = new Device();
        device.deviceName = name;
        device.macAddress = mac;
        device.active = true;
        device.registerDate = "2026-12-01T15:00:00Z";
        device.save();
        return device;
    }


    /**
     * Runs before AppHost.launch, so the rows and radios exist when the app starts. The whistle
     * gets two SMS receivers, one e-mail receiver and one call receiver, which the list row shows
     * as 2, 1 and a visible call icon. The companion gets no receivers.
     */
    @Override
    protected void beforeLaunch() {
        whistleDevice = store(WHISTLE, "WISO");
        receiver(whistleDevice, 0, "Mum", "+8613800000001");
        receiver(whistleDevice, 0, "Dad", "+8613800000002");
        receiver(whistleDevice, 1, "Sis", "sis@example.com");
        receiver(whistleDevice, 2, "Bro", "+8613800000003");
        store(COMPANION, "Safety Companion");
        // The revision strings here are the values the firmware tests replace with older ones and
        // then compare after the update.
        SimulatedButton.add(WHISTLE, "WISO", 150, "A1.0.60");
        SimulatedButton.add(COMPANION, "Safety Companion", 160, "B1.0.61");
    }

    /**
     * Reads defaultSmsType from the manager's entry for the MAC. The tests expect 1 once a button
     * is online and 2 after the button or Bluetooth goes away.
     */
    private int state(String mac) {
        return AppServices.getBleDeviceManager().getDevice(mac).defaultSmsType;
    }

    /**
     * Returns null when no notification with that id is posted or it was cancelled, which is how
     * the tests check that one was cleared.
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * The latest dialog the shadow saw created, whether or not it is still showing.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Pops the top back-stack entry and idles the looper so the resulting screen, with the device
     * list, is in place before the test looks for it.
     */
    private void closeWizard() {
        host.activity().getFragmentManager().popBackStack();
        host.idle();
    }

    private ListView deviceList() {
        return (ListView) host.activity().findViewById(R.id.list_device);
    }

    @Test
    public void storedButtonsComeOnline() {
        // Ten simulated seconds are enough for both stored buttons to connect.
        host.runFor(Duration.ofSeconds(10));

        assertEquals(1, state(WHISTLE));
        assertEquals(1, state(COMPANION));
        // The OAD_IDENTIFY write with value 01 must appear among what the app wrote to the
        // whistle.
        assertTrue(SimulatedButton.at(WHISTLE).writes.contains(SimulatedButton.OAD_IDENTIFY + ":01"));
        assertEquals("Connected with WISO", shadowOf(notification(1001)).getContentText().toString());
    }

    @Test
    public void aDroppedButtonIsReconnectedAndBluetoothOffIsShown() {
        host.runFor(Duration.ofSeconds(10));
        SimulatedButton whistle = SimulatedButton.at(WHISTLE);

        // Powering off drops the link: after 8 s the state is 2. After power-on the test allows
        // 100 s for the app's reconnect attempts to succeed.
        whistle.powerOff();
        host.runFor(Duration.ofSeconds(8));
        assertEquals(2, state(WHISTLE));
        whistle.powerOn();
        host.runFor(Duration.ofSeconds(100));
        assertEquals(1, state(WHISTLE));

        // Turning the adapter off drops every button, so the companion goes to 2 as well and
        // notification 1006 is posted. Turning it back on must cancel that notification and
        // reconnect both within 20 s.
        BluetoothAdapter.getDefaultAdapter().disable();
        host.runFor(Duration.ofSeconds(1));
        assertEquals(2, state(COMPANION));
        assertNotNull(notification(1006));
        BluetoothAdapter.getDefaultAdapter().enable();
        host.runFor(Duration.ofSeconds(20));
        assertNull(notification(1006));
        assertEquals(1, state(WHISTLE));
        assertEquals(1, state(COMPANION));
    }

    @Test
    public void aLowBatteryShowsTheDialogMailsAndClearsWhenItRises() throws Exception {
        // The notify address is stored encrypted with the same key and under the same preference
        // name the app reads, so the low-battery mail has a recipient. The server records each
        // mail as the address followed by the device name.
        RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0).edit().putString("encryption_notify_email",
                DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "me@example.com")).commit();
        // The field is set before the first connection, so this level is the one the app reads on
        // connect. Later changes go through setBattery while the button is linked.
        SimulatedButton.at(WHISTLE).battery = 100;
        closeWizard();
        host.runFor(Duration.ofSeconds(10));

        assertEquals("The battery of WISO is low.", shadowOf(dialog()).getMessage().toString());
        // The mail is sent asynchronously, so the test polls the server's mail list instead of
        // asserting it straight away.
        assertTrue(host.waitFor(() -> server.mails.contains("me@example.com WISO")));

        deviceList().performItemClick(null, 0, 0);
        // The app is sent to the background before the companion's battery changes, so the result
        // shows up as notification 1002 and not as a dialog.
        host.home();
        SimulatedButton.at(COMPANION).setBattery(90);
        host.runFor(Duration.ofSeconds(2));
        assertNotNull(notification(1002));
        // Delivering the notification's saved content intent acts like a tap and must bring the
        // main fragment back to the top.
        host.deliver(shadowOf(notification(1002).contentIntent).getSavedIntent());
        assertTrue(Screen.top(host.activity()) instanceof com.alrono.wisoapp.view.Other.WisoMainFragment);
        // Raising the level to 150 must cancel notification 1002 again.
        SimulatedButton.at(COMPANION).setBattery(150);
        host.runFor(Duration.ofSeconds(2));
        assertNull(notification(1002));
    }

    @Test
    public void theListShowsEachButtonAndATapOpensItsDetails() {
        closeWizard();
        host.runFor(Duration.ofSeconds(12));

        ListView list = deviceList();
        // There is one row per stored device, and row 0 is the whistle.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("WISO", ((TextView) row.findViewById(R.id.text_device_name)).getText().toString());
        // The row shows receiver counts per type: two SMS and one e-mail. The call icon is visible
        // because a receiver of type 2 exists.
        assertEquals("2", ((TextView) row.findViewById(R.id.btn_sms)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.btn_email)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_icon_call).getVisibility());

        list.performItemClick(row, 0, 0);
        host.idle();
        assertTrue(Screen.top(host.activity()) instanceof DeviceInfoFragment);
    }

    @Test
    public void theDetailsShowTheReceiversOpenTheEditorAndRemoveTheButton() {
        closeWizard();
        host.runFor(Duration.ofSeconds(10));
        deviceList().performItemClick(null, 0, 0);
        host.idle();
        List<String> texts = Screen.texts(Screen.top(host.activity()).getView());

        // Passing the texts as the failure message prints what the screen did show. The list
        // includes the name, the formatted registration line, all four receiver names and the call
        // receiver's number.
        assertTrue(texts.toString(), texts.containsAll(List.of("WISO", "Registered - 2026/12/1", "Mum", "Dad", "Sis", "Bro", "+8613800000003")));

        // GET_ACCOUNTS is granted before the done button is tapped. The editor must then be
        // started with edit_type 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        host.tap(R.id.btn_done);
        Intent edit = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(EditDeviceActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("edit_type", 0));

        // Confirming removal must leave one device in the manager, delete the whistle's receiver
        // rows and disconnect its radio.
        host.tap(R.id.btn_remove);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(Duration.ofSeconds(2));
        assertEquals(1, AppServices.getBleDeviceManager().getDevices().size());
        assertTrue(whistleDevice.getReceivers().isEmpty());
        assertFalse(SimulatedButton.at(WHISTLE).isConnected());
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icons can be compared
     * by resource.
     */
    private static int shown(View screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDetailsShowTheirOwnButtonsSignalAndLowBattery() {
        // A battery of 96 on the whistle and a weak rssi on the companion. The whistle's details,
        // which are row 0, must show the low-battery icon and a signal icon that the companion's
        // weak signal does not affect.
        SimulatedButton.at(WHISTLE).battery = 96;
        SimulatedButton.at(COMPANION).rssi = -95;
        closeWizard();
        host.runFor(Duration.ofSeconds(10));
        deviceList().performItemClick(null, 0, 0);
        host.idle();
        // The extra 6 s let the details screen pick up fresh readings before its icons are
        // checked.
        host.runFor(Duration.ofSeconds(6));
        View details = Screen.top(host.activity()).getView();

        assertEquals(R.drawable.img_list_device_low_battery_icon, shown(details, R.id.img_battery));
        assertEquals(R.drawable.img_list_device_signal_icon, shown(details, R.id.img_signal));
        assertEquals(R.drawable.img_list_device_signal, shown(details, R.id.img_signal_60));
    }

    /**
     * Both revisions are set older than the ones given at launch. The companion starts powered
     * off, so only the whistle can update at first.
     */
    @Test
    public void twoOldButtonsAreEachUpdatedOnce() {
        SimulatedButton.at(WHISTLE).revision = "A1.0.58";
        SimulatedButton.at(COMPANION).revision = "B1.0.59";
        SimulatedButton.at(COMPANION).powerOff();
        // Collection starts before any update, so every UpdateMessage of both runs is recorded.
        Received received = Received.listen();
        host.runFor(Duration.ofSeconds(20));
        // After the update the revision must have switched letter prefix and reached the newer
        // number: A1.0.58 becomes B1.0.60.
        assertTrue(host.waitFor(() -> SimulatedButton.at(WHISTLE).revision.equals("B1.0.60")));
        // Once the whistle is updated it is taken away and the companion comes into range.
        SimulatedButton.at(WHISTLE).powerOff();
        SimulatedButton.at(COMPANION).powerOn();
        host.runFor(Duration.ofSeconds(20));
        assertTrue(host.waitFor(() -> SimulatedButton.at(COMPANION).revision.equals("A1.0.61")));
        host.runFor(Duration.ofSeconds(10));

        // Exactly two end messages, both with progress 101, one per button. A button updated twice
        // would add a third.
        assertEquals(List.of(101, 101), received.all(UpdateMessage.class).stream()
                .filter(m -> m.type == UpdateMessage.TYPE_UPDATE_END).map(m -> m.progress).collect(Collectors.toList()));
    }

    @Test
    public void aPressStillStartsAnEmergencyAfterBatteryChanges() {
        closeWizard();
        host.runFor(Duration.ofSeconds(10));
        SimulatedButton companion = SimulatedButton.at(COMPANION);
        // The battery swings from 170 to 95 and back. A press afterwards must still reach the
        // server as an emergency, with no firmware update running.
        companion.setBattery(170);
        companion.setBattery(95);
        companion.setBattery(170);
        host.runFor(Duration.ofSeconds(10));

        companion.press();
        host.runFor(Duration.ofSeconds(2));
        assertFalse(AppServices.getBleDeviceManager().isUpdatingFirmware());
        assertTrue(host.waitFor(() -> !user.emergencies.isEmpty()));
    }

    @Test
    public void anOldFirmwareIsUpdatedToTheEnd() {
        SimulatedButton.at(WHISTLE).revision = "A1.0.58";
        Received received = Received.listen();
        host.runFor(Duration.ofSeconds(20));
        // The wait's result is not asserted; if the end never comes, the revision checks below
        // fail instead.
        host.waitFor(() -> received.all(UpdateMessage.class).stream().anyMatch(m -> m.type == UpdateMessage.TYPE_UPDATE_END));
        host.runFor(Duration.ofSeconds(10));

        // The revision keeps A1.0.60's number but takes the B prefix, so A1.0.58 ends as B1.0.60.
        assertEquals("A1.0.60".substring(1), SimulatedButton.at(WHISTLE).revision.substring(1));
        assertEquals('B', SimulatedButton.at(WHISTLE).revision.charAt(0));
        // The update must write exactly 64 OAD_BLOCK commands.
        assertEquals(64, SimulatedButton.at(WHISTLE).writes.stream().filter(w -> w.startsWith(SimulatedButton.OAD_BLOCK)).count());
        assertTrue(received.all(UpdateMessage.class).stream().anyMatch(m -> m.type == UpdateMessage.TYPE_UPDATING_PROGRESS && m.progress > 0));
        assertNotNull(notification(1007));
        assertEquals("The firmware was updated.", shadowOf(dialog()).getMessage().toString());
    }

    /**
     * After 40 s the server must have logged the status and subscribe requests for the signed-in
     * user, and must hold the whistle as online.
     */
    @Test
    public void theReportAlarmsReachTheServer() {
        host.runFor(Duration.ofSeconds(40));

        assertTrue(host.waitFor(() -> server.requests.contains("/user_status.json 3000001@weibo")
                && server.requests.contains("/user_subsribe.json 3000001@weibo")));
        assertEquals("online", user.devices.get(WHISTLE));
    }
}
