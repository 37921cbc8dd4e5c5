/*
 * Keeps the per-device emergency controllers and the app-wide state, restores unfinished
 * emergencies, and drives audio recording and upload. init loads one controller per stored device
 * into a static map keyed by MAC, then checks stored events for an unfinished emergency and the
 * recording folder for leftover files. Recording runs through a bound service; a clean stop sends
 * a get_audio_url request through the exchange engine, and onEmergencyEventSentFinish uploads the
 * file to the returned URL and then repeats for the next leftover file. mRecordGroupId is shared
 * by the recording and upload paths, so it must be set before the event builders read it. The
 * alarm and call flags are static and each is guarded by its own lock.
 */
package com.alrono.wisoapp.framework.state;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.AlarmScheduler;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.RecordBinder;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.Util.RecordListener;
import com.alrono.wisoapp.Util.UploadListener;
import com.alrono.wisoapp.Util.UploadTask;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.EmergencyEvent;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.framework.database.SentEmergencyEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.view.DeviceList.PickContactDisplayType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

public class StateManager extends AbstractFramework implements ExchangeEmergencyListener {

    /**
     * Sent as error_code in the audio_fail event from generateRecordFailEvent: PREPARE_FAIL when
     * recording reports a start error, RECORD_FAIL when it stops with an error.
     */
    public static final int RECORD_ERROR_CODE_PREPARE_FAIL = 0x80002;
    public static final int RECORD_ERROR_CODE_RECORD_FAIL = 0x80003;
    public static final int RECORD_ERROR_CODE_WHISTLE_DISABLE = 0x80004;
    /**
     * 1000 * 60 * 5 = 300000, passed as the delay of the stop-recording alarm set in startRecord.
     */
    private static final int AUDIO_RECORD_TIME = 1000 * 60 * 5;
    /**
     * Static, so every StateManager instance sees the same values; each flag is read and written
     * only under its own lock below.
     */
    private static boolean isAlarmActive = false;
    private static boolean isCalling = false;
    private static Object lockAlarm = new Object();
    private static Object lockCall = new Object();
    /**
     * True from bindService in startRecord until stopRecord unbinds; being static, it allows only
     * one bound recording across all instances.
     */
    private static boolean mIsBindRecorder = false;
    /**
     * Stays 100 until the first battery broadcast arrives; the receiver stores 0 when the intent
     * carries no level extra.
     */
    public static int sBatteryLevel = 100;
    /**
     * Static map from device MAC to its controller, rebuilt by getDeviceInfoFromLocalDB; a lookup
     * for a MAC that is not loaded returns null.
     */
    private static Map<String, EmergencyController> mAgents = new HashMap<>();
    /**
     * App-wide state written by setState, kept apart from each controller's own state.
     */
    private static AgentState mWisoState = AgentState.STATE_STAND_BY;
    public int i = 0;
    /**
     * Group id of the recording or upload in progress; set by startRecord, isAudioFileNeededUpload
     * and sendRecordingFailedEvent, and read by the event builders and record callbacks at the
     * moment they run.
     */
    String mRecordGroupId;
    RecordHandler mRecordHandler;
    /**
     * Caller's listener from startRecord; the manager callbacks forward to it, and onRecordStop
     * clears it after one use.
     */
    RecordListener mStateRecordCallback;
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            sBatteryLevel = intent.getIntExtra("level", 0);
        }
    };
    /**
     * Listener installed on the recorder: it forwards each call to the caller's listener, then
     * reports the outcome to the server for the current group.
     */
    RecordListener mManagerRecordCallback = new RecordListener() {
        @Override
        public void onRecordStart(String path, Exception e) {
            mStateRecordCallback.onRecordStart(path, e);
            if (e != null) {
                // The emergency id and MAC for the report are looked up by group, first in the
                // exchange queue and then in the sent-event table.
                sendEmergencyEvent(generateRecordFailEvent(getEmergencyId(mRecordGroupId), RECORD_ERROR_CODE_PREPARE_FAIL));
            }
        }

        @Override
        public void onRecordStop(String path, Exception e) {
            // Checking and then clearing the listener means the caller hears only one stop, even
            // if the recorder reports stop again.
            if (mStateRecordCallback != null) {
                mStateRecordCallback.onRecordStop(path, e);
                mStateRecordCallback = null;
            }
            if (e != null) {
                sendEmergencyEvent(generateRecordFailEvent(getEmergencyId(mRecordGroupId), RECORD_ERROR_CODE_RECORD_FAIL));
            } else {
                // A clean stop asks the server for an upload URL; the reply reaches
                // onEmergencyEventSentFinish, which uploads the file.
                sendEmergencyEvent(generateGetUrlEvent(getEmergencyId(mRecordGroupId)));
            }
        }
    };
    /**
     * Recording begins only once the service connects, using the group id and listener that
     * startRecord stored before binding.
     */
    private ServiceConnection mRecordConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mRecordHandler = ((RecordBinder) binder).getService();
            // The callback is set before doStartRecord, so start errors already reach
            // mManagerRecordCallback.
            mRecordHandler.setAudioCallback(mManagerRecordCallback).doStartRecord(mRecordGroupId);
        }

        public void onServiceDisconnected(ComponentName className) {
            // A lost recorder service is reported to the caller as a stop with an exception for
            // the current group id.
            mStateRecordCallback.onRecordStop(mRecordGroupId, new Exception("RecordHandler was killed."));
            mRecordHandler = null;
        }
    };
    private SharedPreferences preferences;

    public StateManager(Context ctx) {
        super(ctx);
    }

    /**
     * Looks only at the newest local emergency event and falls back to the newest sent server
     * event only when that list is empty. A non-empty list whose last event is "end" starts
     * nothing and does not consult sent events.
     */
    private boolean checkNeedToStartActivity() {
        List<EmergencyEvent> emergencyEvents = DatabaseHelper.getAllAAEmergencyEvent(false);
        boolean needOpenActivity = false;
        if (emergencyEvents != null && emergencyEvents.size() > 0) {
            EmergencyEvent emergencyEvent = emergencyEvents.get(emergencyEvents.size() - 1);
            // eventType must be non-null here.
            if (!emergencyEvent.eventType.equals("end")) {
                needOpenActivity = true;
                Intent i = new Intent(getContext(), MainActivity.class);
                i.setAction("com.alrono.wiso.action.CHECK_EVENT_QUEUE");
                // Android requires NEW_TASK when an activity is started from a non-Activity
                // context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
        } else {
            SentEmergencyEvent sentEvent = DatabaseHelper.getLastSentServerEvent();
            if (sentEvent != null) {
                if (!sentEvent.state.equals("end")) {
                    needOpenActivity = true;
                    Intent i = new Intent(getContext(), MainActivity.class);
                    // A separate action from CHECK_EVENT_QUEUE tells the activity that the
                    // unfinished emergency came from the sent-event table.
                    i.setAction("com.alrono.wiso.action.CHECK_SENT_EVENT");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                }
            }
        }
        return needOpenActivity;
    }

    /**
     * Restarts the newest queued event unless its state is "end" or "audio", the latter being the
     * recording events built in this class. Only an empty queue falls back to sent events; a queue
     * whose newest event is finished does not.
     */
    private boolean checkQueueState() {
        boolean isAnyEventHandling = false;
        List<EmergencyToEvent> events = AppServices.getExchangeEngine().getAllEmergencyEventFromQueue();
        if (events.size() > 0) {
            final EmergencyToEvent toEvent = events.get(events.size() - 1);
            if (!toEvent.state.equals("end") && !toEvent.state.equals("audio")) {
                isAnyEventHandling = true;
                AppServices.getStateManager().enterEmergencyState(toEvent);
            }
        } else {
            isAnyEventHandling = checkSentEvents();
        }
        return isAnyEventHandling;
    }

    /**
     * Returns true when a restart was requested for the newest sent event, even though
     * restartEmergencyState does nothing for a device that is not loaded.
     */
    private boolean checkSentEvents() {
        boolean isAnyEventHandling = false;
        SentEmergencyEvent sentEvent = DatabaseHelper.getLastSentServerEvent();
        if (sentEvent != null) {
            if (!sentEvent.state.equals("end")) {
                isAnyEventHandling = true;
                AppServices.getStateManager().enterEmergencyState(sentEvent);
            }
        }
        return isAnyEventHandling;
    }

    /**
     * Builds the upload-URL request for a recording; group_id comes from mRecordGroupId, so that
     * field must already hold the recording's group, and the bundle is the one getEmergencyId
     * returns.
     */
    final EmergencyToEvent generateGetUrlEvent(Bundle emergencyId) {
        EmergencyToEvent getUrlEvent = new EmergencyToEvent();
        getUrlEvent.emergency_id = emergencyId.getLong("emergency_id");
        getUrlEvent.user_audio = "get_url";
        getUrlEvent.language = AppUtils.getLanguage();
        getUrlEvent.eventType = "get_audio_url";
        getUrlEvent.group_id = mRecordGroupId;
        getUrlEvent.state = "audio";
        getUrlEvent.device_mac = emergencyId.getString("device_mac");
        return getUrlEvent;
    }

    /**
     * Same shape as the URL request, but typed audio_fail, with audio set to true and the given
     * error code attached.
     */
    final EmergencyToEvent generateRecordFailEvent(Bundle emergencyId, int errorCode) {
        EmergencyToEvent getUrlEvent = new EmergencyToEvent();
        getUrlEvent.audio = true;
        getUrlEvent.emergency_id = emergencyId.getLong("emergency_id");
        getUrlEvent.user_audio = "fail";
        getUrlEvent.language = AppUtils.getLanguage();
        getUrlEvent.eventType = "audio_fail";
        getUrlEvent.group_id = mRecordGroupId;
        getUrlEvent.state = "audio";
        getUrlEvent.device_mac = emergencyId.getString("device_mac");
        getUrlEvent.error_code = errorCode;
        return getUrlEvent;
    }

    /**
     * Builds the notice sent after a successful upload, carrying the sender name plus the email
     * and SMS recipients of the event's device. Each recipient list stays null when the device is
     * not loaded or lacks that event.
     */
    final EmergencyToEvent generateUploadCompleteEvent(EmergencyToEvent orginalEvent) {
        List<SmsEvent.SmsRecipient> smsRecipients = null;
        // Preferences are opened on first use and kept for later calls.
        if (preferences == null) {
            preferences = getContext().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
        }
        String senderName = EncryptedPrefs.getEncryptedString(preferences, "user_name", "encryption_user_name");
        EmergencyController agent = mAgents.get(orginalEvent.device_mac);
        List<EmailEvent.Recipient> emailRecipients = null;
        if (agent != null) {
            if (agent.getEmailEvent() != null) {
                emailRecipients = agent.getEmailEvent().getRecipients();
            }
            if (agent.getSmsEvent() != null) {
                smsRecipients = agent.getSmsEvent().getRecipients();
            }
        }
        EmergencyToEvent getUrlEvent = new EmergencyToEvent();
        getUrlEvent.client_time = AppServices.getISOtime();
        getUrlEvent.emergency_id = orginalEvent.emergency_id;
        getUrlEvent.user_audio = "complete";
        getUrlEvent.language = AppUtils.getLanguage();
        getUrlEvent.eventType = "audio_upload_complete";
        getUrlEvent.group_id = orginalEvent.group_id;
        getUrlEvent.state = "audio";
        getUrlEvent.email_recipients = emailRecipients;
        getUrlEvent.sms_recipients = smsRecipients;
        getUrlEvent.sender_name = senderName;
        return getUrlEvent;
    }

    /**
     * Discards all controllers and creates a fresh one per stored device, each in STATE_STAND_BY,
     * so any running per-device state is lost. If two devices share a MAC, only the later one
     * remains.
     */
    private Map<String, EmergencyController> getDeviceInfoFromLocalDB() {
        mAgents.clear();
        List<Device> devices = AppServices.getBleDeviceManager().getDevices();
        for (Device device : devices) {
            EmergencyController agent = new EmergencyController(AgentState.STATE_STAND_BY);
            putDeviceData(device, agent);
            agent.manager = this;
            agent.deviceName = device.deviceName;
            agent.deviceMac = device.macAddress;
            agent.deviceType = device.serialNumber;
            mAgents.put(agent.deviceMac, agent);
        }
        return mAgents;
    }

    /**
     * Looks up the emergency id and MAC for a group, first in the exchange queue, then in the
     * first sent event stored for it. When neither has the group, the bundle holds 0 and an empty
     * MAC; a new bundle is returned in every case.
     */
    final Bundle getEmergencyId(String groupId) {
        long emergencyId = 0;
        String mac = "";
        EmergencyToEvent event = AppServices.getExchangeEngine().getEmergencyEventFromQueue(groupId);
        if (event != null) {
            emergencyId = event.emergency_id;
            mac = event.device_mac;
        } else {
            List<SentEmergencyEvent> sentEvents = DatabaseHelper.getSentEmergencyEvents(groupId);
            if (sentEvents.size() > 0) {
                emergencyId = sentEvents.get(0).emergencyId;
                mac = sentEvents.get(0).deviceMac;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putLong("emergency_id", emergencyId);
        bundle.putString("device_mac", mac);
        return bundle;
    }

    /**
     * Reads the flag under lockAlarm so a value written from another thread is seen.
     */
    public static boolean isAlarmActived() {
        boolean isAlarmActived;
        synchronized (lockAlarm) {
            isAlarmActived = isAlarmActive;
        }
        return isAlarmActived;
    }

    /**
     * Checks for the group's recording at the path AppUtils builds for that group.
     */
    private boolean isAudioFileExist(String groupId) {
        String fileName = AppUtils.getAudioFilePath(getContext(), groupId);
        File f = new File(fileName);
        return f.exists();
    }

    /**
     * Returns the files in the recording folder under the app's files dir, creating the folder
     * first; listFiles returns null if the folder cannot be listed.
     */
    private File[] isAudioFolderEmpty() {
        String dirPath = getContext().getFilesDir().getAbsolutePath() + "/recording";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.listFiles();
    }

    /**
     * Reads the flag under lockCall, matching the lock used in setIsCalling.
     */
    public static boolean isCalling() {
        boolean calling;
        synchronized (lockCall) {
            calling = isCalling;
        }
        return calling;
    }

    private void putDeviceData(Device device, EmergencyController agent) {
        final List<Receiver> receivers = device.getReceivers();
        // Each device gets new email, SMS and call events filled from its stored receivers;
        // receivers of any other type are ignored.
        EmailEvent emailEvent = new EmailEvent(device.emailMessage, "send");
        SmsEvent smsEvent = new SmsEvent(device.smsMessage, "send");
        CallEvent callEvent = new CallEvent();
        for (Receiver receiver : receivers) {
            // type is compared against enum ordinals, so reordering PickContactDisplayType
            // changes how stored receivers are read. With several call receivers, the last one
            // wins.
            if (receiver.type == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS.ordinal()) {
                smsEvent.addRecipient(new SmsEvent.SmsRecipient(receiver.name, receiver.address));
            } else if (receiver.type == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL.ordinal()) {
                emailEvent.addRecipient(new EmailEvent.Recipient(receiver.name, receiver.address));
            } else if (receiver.type == PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_CALL.ordinal()) {
                callEvent.callee = receiver.name;
                callEvent.phone_number = receiver.address;
            }
        }
        agent.setCallEvent(callEvent);
        agent.setSmsEvent(smsEvent);
        agent.setEmailEvent(emailEvent);
    }

    /**
     * Nothing is restarted for a device that is no longer loaded, e.g. one removed since.
     */
    private void restartEmergencyState(long emergencyId, String deviceMac, String trigger, String groupId, boolean needSendEnd) {
        EmergencyController controller = mAgents.get(deviceMac);
        if (controller != null)
            controller.restartEmergency(emergencyId, trigger, groupId, needSendEnd);
    }

    public static void setIsAlarmActivated(boolean isActive) {
        synchronized (lockAlarm) {
            isAlarmActive = isActive;
        }
    }

    public static void setIsCalling(boolean isCall) {
        synchronized (lockCall) {
            isCalling = isCall;
        }
    }

    public void checkState() {
        // Re-checks for an unfinished emergency, queued events first and then sent events.
        checkQueueState();
    }

    @Override
    public void destroy() {
        // Undoes both registrations made in init.
        AppServices.getExchangeEngine().unregisterEmergencyEventListener(this);
        getContext().unregisterReceiver(mBatteryReceiver);
    }

    public void deviceCallEmergency(String address, String content) {
        // Marks the whole app as in emergency before the device's controller starts the call;
        // address must be a loaded MAC.
        setState(AgentState.STATE_EMERGENCY);
        EmergencyController device = mAgents.get(address);
        device.callEmergency(content, 0);
    }

    public void enterEmergencyState(SentEmergencyEvent toEvent) {
        // Events restored from the sent table always pass true for needSendEnd, while queued
        // events pass their own sendEndMessage flag.
        restartEmergencyState(toEvent.emergencyId, toEvent.deviceMac, toEvent.trigger, toEvent.groupId, true);
    }

    public void enterEmergencyState(EmergencyToEvent toEvent) {
        restartEmergencyState(toEvent.emergency_id, toEvent.device_mac, toEvent.trigger, toEvent.group_id, toEvent.sendEndMessage);
    }

    public AgentState getAgentState(String mac) {
        // Returns null when no controller is loaded for the MAC.
        return mAgents.get(mac) != null ? mAgents.get(mac).getState() : null;
    }

    public Map<String, EmergencyController> getAgents() {
        // Returns the shared static map itself, so a caller's changes affect every lookup here.
        return mAgents;
    }

    public AgentState getState() {
        return mWisoState;
    }

    @Override
    public void init() {
        AppServices.getExchangeEngine().registerEmergencyEventListener(this);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering.
        getContext().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Devices load before the checks below, so controllers exist when an emergency is
        // restarted or when an upload notice reads recipients.
        getDeviceInfoFromLocalDB();
        checkNeedToStartActivity();
        isAudioFileNeededUpload();
    }

    /**
     * Starts the upload chain for one leftover recording unless the sticky RecordingAudioEvent
     * shows an upload in progress. It requests a URL for the first file and returns true when a
     * file was found; the upload itself starts when the reply arrives.
     */
    public boolean isAudioFileNeededUpload() {
        boolean isNeedToUpload = false;
        RecordingAudioEvent stickyRecordingAudioEvent = EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class);
        if (stickyRecordingAudioEvent == null) {
            File[] audioFiles = isAudioFolderEmpty();
            if (audioFiles != null && audioFiles.length > 0) {
                // The group id is the file name without ".mp4", e.g. "g1.mp4" gives "g1";
                // listFiles guarantees no order, so which leftover goes first is not fixed.
                mRecordGroupId = audioFiles[0].getName().replace(".mp4", "");
                Bundle audioIds = getEmergencyId(mRecordGroupId);
                if (audioIds != null) {
                    sendEmergencyEvent(generateGetUrlEvent(audioIds));
                }
                isNeedToUpload = true;
            }
        }
        return isNeedToUpload;
    }

    public boolean isAudioRecording() {
        return mIsBindRecorder;
    }

    /**
     * True only when every other device's controller is in STATE_STAND_BY; the given device's own
     * state is ignored, and an empty map gives true.
     */
    public boolean isRecordEnable(String mac) {
        boolean isEnable = true;
        for (EmergencyController emergency : mAgents.values()) {
            if (!emergency.deviceMac.equals(mac) && !emergency.getState().equals(AgentState.STATE_STAND_BY)) {
                isEnable = false;
                break;
            }
        }
        return isEnable;
    }

    @Override
    public void onEmergencyEventSentFinish(boolean success, final EmergencyToEvent event, EmergencyFromEvent fromEvent) {
        // Replies to failed sends are ignored here.
        if (success) {
            if (event.state.equals("start")) {
                // The server's id for a started emergency is stored against the group in the queue
                // and the database, so later lookups by group through getEmergencyId find it.
                AppServices.getExchangeEngine().updateQueueEmergencyId(fromEvent.emergency_id, event.group_id);
                AppServices.getDatabaseHelper().updateEmergencyId(fromEvent.emergency_id, event.group_id);
            }
            if (event.eventType.equals("get_audio_url")) {
                if (fromEvent.result.equals("success")) {
                    // With no local file, or while another upload holds the sticky event, the
                    // returned URL goes unused.
                    if (isAudioFileExist(event.group_id)) {
                        RecordingAudioEvent stickyRecordingAudioEvent = EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class);
                        if (stickyRecordingAudioEvent == null) {
                            String sFilePath = AppUtils.getAudioFilePath(getContext(), event.group_id);
                            RecordingAudioEvent recordingAudioEvent = new RecordingAudioEvent("recording_file_uploading", event.emergency_id);
                            // Posting the sticky event before the upload starts stops
                            // isAudioFileNeededUpload and later URL replies from starting a second
                            // upload.
                            EventBus.getDefault().postSticky(recordingAudioEvent);
                            new UploadTask(new UploadListener() {
                                @Override
                                public void onFinish(boolean success, String filePath) {
                                    // On success the local file is deleted before the next lookup,
                                    // so isAudioFileNeededUpload moves on to the following file.
                                    // On failure the file remains for a later upload, and the
                                    // sticky event is removed so that upload can start.
                                    if (success) {
                                        File f = new File(filePath);
                                        f.delete();
                                        sendEmergencyEvent(generateUploadCompleteEvent(event));
                                        EventBus.getDefault().removeStickyEvent(RecordingAudioEvent.class);
                                        EventBus.getDefault().post(new RecordingAudioEvent("recording_file_upload_finish", event.emergency_id));
                                        isAudioFileNeededUpload();
                                    } else {
                                        EventBus.getDefault().removeStickyEvent(RecordingAudioEvent.class);
                                    }
                                }
                            }).execute(fromEvent.url, sFilePath);
                        }
                    }
                } else if (fromEvent.message.equals("Audio upload already complete")) {
                    // Old audio file, remove
                    File f = new File(AppUtils.getAudioFilePath(getContext(), event.group_id));
                    f.delete();
                    // Deleting before the lookup lets it pick the next file instead of asking
                    // about this one again.
                    isAudioFileNeededUpload();
                }
            }
        }
    }

    public void reloadDeviceInfo() {
        // Rebuilds every controller, which resets each device to STATE_STAND_BY.
        getDeviceInfoFromLocalDB();
    }

    public void sendEmergencyEvent(EmergencyToEvent emergencyToEvent) {
        // Every event built here goes through the exchange engine, and the reply comes back in
        // onEmergencyEventSentFinish.
        AppServices.getExchangeEngine().sendEmergencyRequest(emergencyToEvent);
    }

    public void sendRecordingFailedEvent(long audioId, String groupId, String macAddress, int recordErrorCode){
        // Set first because generateRecordFailEvent reads the group from this field; the caller's
        // id and MAC are used in place of a lookup.
        mRecordGroupId = groupId;
        Bundle audioIds = new Bundle();
        audioIds.putLong("emergency_id", audioId);
        audioIds.putString("device_mac", macAddress);
        sendEmergencyEvent(generateRecordFailEvent(audioIds, recordErrorCode));
    }

    public void setState(AgentState state) {
        StateManager.mWisoState = state;
    }

    /**
     * Starts a recording only when none is bound; otherwise it returns false and leaves the
     * current group and callback as they were. Recording begins later in onServiceConnected, and
     * the alarm set here uses the same action and code that stopRecord cancels.
     */
    public boolean startRecord(String groupId, RecordListener callback) {
        boolean handled = true;
        if (!mIsBindRecorder) {
            mRecordGroupId = groupId;
            mStateRecordCallback = callback;
            Context appCtx = getContext().getApplicationContext();
            appCtx.bindService(new Intent(appCtx, RecordHandler.class), mRecordConnection, Context.BIND_AUTO_CREATE);
            // Set right after binding, before the service connects, so a second call in between is
            // refused.
            mIsBindRecorder = true;
            AlarmScheduler.setAlarm("com.alrono.wiso.stop_audio_record", 1030, AUDIO_RECORD_TIME);
        } else {
            handled = false;
        }
        return handled;
    }

    public void stopAllEmergencyState() {
        // Resets the app-wide state first, then tells each loaded controller to stop.
        setState(AgentState.STATE_STAND_BY);
        for (Map.Entry<String, EmergencyController> emergency : mAgents.entrySet()) {
            emergency.getValue().stopEmergencyState();
        }
    }

    public void stopRecord() {
        if (mIsBindRecorder) {
            // Stop happens before unbind so the handler is still bound when doStopRecord runs.
            // Before the service has connected nothing is recording yet, and the unbind cancels
            // the start.
            AlarmScheduler.cancelAlarm("com.alrono.wiso.stop_audio_record", 1030);
            // mRecordHandler stays null until onServiceConnected runs.
            if (mRecordHandler != null)
                mRecordHandler.doStopRecord();
            Context appCtx = getContext().getApplicationContext();
            appCtx.unbindService(mRecordConnection);
            mIsBindRecorder = false;
            mRecordHandler = null;
        }
    }
}
