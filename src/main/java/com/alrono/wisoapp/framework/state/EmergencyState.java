/*
 * Runs one emergency session for a device trigger. On creation it reads encrypted preferences,
 * shows the emergency screen, reports a "start" event with SMS/email notifications, and then
 * either places a phone call or sounds a looping alarm. It may also start audio recording, and it
 * begins location tracking. Every outgoing report goes through sendEmergencyToEvent, which stamps
 * it with the shared emergencyId and tmpGroupId, hands it to the controller's manager, and posts
 * history and analytics payloads on EventBus. Platform and fused location listeners throttle track
 * reports through mNextUpdateLocationTime, while AppEvents arriving in onEvent refresh history and
 * location. onCreate must run first because it sets the ids, preferences and telephonyManager;
 * stopState ends the session and finally calls onDestroy.
 */
package com.alrono.wisoapp.framework.state;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.AlarmScheduler;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.PermissionResultListener;
import com.alrono.wisoapp.Util.RecordListener;
import com.alrono.wisoapp.Util.StringPair;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.view.Other.EmergencyFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class EmergencyState implements RecordListener, ExchangeEmergencyListener {

    /**
     * Status strings placed in call events: CALLING once the dial intent starts, SUCCESS when the
     * line goes off-hook, CALLED when it returns to idle or ringing afterwards, and
     * CANNOT_MAKE_CALL when permission is missing or the SIM is not ready.
     */
    public static final String CALL_STATE_CALL_SUCCESS = "success";

    public static final String CALL_STATE_CANNOT_MAKE_CALL = "failed";

    public static final String CALL_STATE_CALLING = "calling";

    public static final String CALL_STATE_CALLED = "called";

    /**
     * Values for the fromState argument of sendSmsEmailEvent: FIRST is used at creation, and AFTER
     * marks a later trigger, which re-adds the emergency fragment and, for "whistle", sounds the
     * alarm.
     */
    public static final int FROM_STATE_FIRST = 0;

    public static final int FROM_STATE_AFTER = 1;

    /**
     * Trigger name compared against "button" and "whistle"; sendSmsEmailEvent can switch it from
     * button to whistle, and every outgoing event carries it.
     */
    public String mTrigger;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Time in ms of the last notify send, compared by isOverCallLimitTime against a one-minute
     * window; it starts at 0, so the first check passes.
     */
    private long mLastSendEmailSmsTime;

    /**
     * Set by the player's prepared listener; soundAlarm calls prepare on a reused player only
     * while this is false.
     */
    boolean isPrepared;

    /**
     * Country code without a plus sign, loaded from preferences; formatPhoneNumber prefixes it to
     * local numbers.
     */
    private String mCountryCodes;

    /**
     * Running count sent as the payload of each LOCATION_EVENT, incremented once per track report.
     */
    private int counter;

    /**
     * Short start time parsed from the group id and handed to every EmergencyFragment this class
     * creates.
     */
    private String mStartTime;

    /**
     * true if messages have been sent successfully
     */
    private boolean mSentMessagesSuccessfully;

    private LocationRequest mLocationRequest;

    /**
     * Null until onCreateEmergencyActions or soundAlarm sets it; prepareCall and killCall read it
     * directly.
     */
    TelephonyManager telephonyManager;

    private PhoneStateListener phoneListener;

    private MediaPlayer mPlayer;

    private SharedPreferences sharedPreferences;

    private String mUserName;

    private String mActivateAudioRecord;

    /**
     * Id sent with every event: it starts as the offline id passed to onCreate and is replaced by
     * the server's id once the start event is acknowledged for this group.
     */
    long emergencyId;

    /**
     * True once a call went off-hook, so that a later idle or ringing state reports CALLED exactly
     * once.
     */
    boolean phoneCallAvailable = false;

    EmergencyController mAgent;

    /**
     * True after the dial intent is started; the next idle or ringing state reports CALLED and
     * clears it.
     */
    boolean isCalled = false;

    /**
     * Set at the start of stopState so that the SIM-failure path in onCreateEmergencyActions no
     * longer starts the alarm sound.
     */
    boolean isEnded;

    /**
     * Group id linking all events of this session, also used as the recording key; the no-argument
     * onCreate uses the current ISO time.
     */
    String tmpGroupId;

    Location mLastLocation;

    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";

    private static final long UPDATE_EVENT_HISTORY_TIME = 10 * 60 * 1000; // 10 minutes

    private static final long UPDATE_LOCATION = 3 * 60 * 1000; // 3 minutes

    private static final long MIN_TIME_UPDATE_LOCATION = 1 * 1000; // 1 second

    /**
     * Track report intervals in minutes, chosen by battery level in getSendTrackTimeInterval.
     */
    private static final int TRACK_TIME_NORMAL = 3; // 3 minute

    private static final int TRACK_TIME_MEDIUM = 6; // 6 minute

    private static final int TRACK_TIME_LOW = 9; // 9 minute

    /**
     * Minimum distance before we get updates. Default is 0 meter
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

    /**
     * Window after a notify send during which sendSmsEmailEvent will not notify again; ten times
     * this value (10 minutes) is the maximum age of a fused last fix that getLocations still
     * reports.
     */
    private static final long RESET_CAN_CALL_OUT_TIME = 60000; // 1 minute.

    private static final int USER_NAME_LENGTH_LIMIT = 40; //40 characters length.

    /**
     * Listeners send a track report only once the current time reaches this; onCreate sets it to
     * now so that the first fix is reported at once.
     */
    Date mNextUpdateLocationTime;

    /**
     * Keeps startLocationUpdates from requesting twice; it is cleared only by stopLocationUpdates.
     */
    private boolean isUpdatingLocation;

    private BroadcastReceiver mGpsReceiver;

    /**
     * Read from preferences in onCreate; when true, stopState sends the end SMS and email
     * variants.
     */
    private boolean isNeedEndMessage; // whether an end message needs to be sent

    /**
     * Music stream volume saved by turnVolumeToMax and restored by stopSound.
     */
    private int mVolume_level;

    private AudioManager audioManager;

    private LocationManager mLocationManager;

    /**
     * Stores every fix, but sends a track report only when the scheduled time has passed, then
     * reschedules; for example, at 50% battery the next report becomes due 3 minutes later.
     */
    private com.google.android.gms.location.LocationListener locationListenerFused = new com.google.android.gms.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            long currentTimeInterval = System.currentTimeMillis();
            if (currentTimeInterval >= mNextUpdateLocationTime.getTime()) {
                sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                mNextUpdateLocationTime = getNextUpdateLocationTime();
            }
        }
    };

    /**
     * The client connects asynchronously, so the first fused location read happens here rather
     * than in buildGoogleApiClient.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            getLocations();
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
    };


    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    };

    /**
     * Platform listener with the same throttling as the fused one; the remaining callbacks are not
     * needed.
     */
    private LocationListener mLocationListener = new LocationListener() {


        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            long currentTimeInterval = System.currentTimeMillis();
            if (currentTimeInterval >= mNextUpdateLocationTime.getTime()) {
                sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                mNextUpdateLocationTime = getNextUpdateLocationTime();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Only stores its arguments; all setup waits for onCreate.
     */
    public EmergencyState(EmergencyController agent, String trigger) {
        mAgent = agent;
        mTrigger = trigger;
    }

    /**
     * Builds a Google Api client for location service
     */
    private synchronized void buildGoogleApiClient() {
        // Each call replaces mGoogleApiClient with a new client; once connected,
        // mConnectionCallbacks runs getLocations.
        mGoogleApiClient = new GoogleApiClient.Builder(AppServices.getContext())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * check to see if there  is a handler for the intent
     *
     * @param intent
     * @return
     */
    final boolean checkIntentHandler(Intent intent) {
        List<ResolveInfo> list;
        // Returns true if at least one activity resolves the intent.
        list = mAgent.manager.getContext().getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * Sets up the LocationRequest
     */
    private void createLocationRequest() {
        // Requests fixes every 3 minutes, no faster than 90 seconds, at high accuracy;
        // startLocationUpdates uses it once the client is connected.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_LOCATION);
        mLocationRequest.setFastestInterval(90000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * format phone number
     *
     * @param mCallNumber phone number input
     * @return formated number
     */
    final String formatPhoneNumber(String mCallNumber) {
        // Example with country code "49": "(030) 12-34" loses brackets, spaces and dashes to give
        // "0301234", the leading 0 is dropped, and the result is "+49301234". Numbers already
        // starting with "+", and null or empty numbers, come back unchanged.
        if (mCountryCodes.length() > 0 && mCallNumber != null && mCallNumber.length() > 0) {
            mCallNumber = mCallNumber.replaceAll("[() -]", "");
            if (!mCallNumber.startsWith("+")) {
                if (mCallNumber.startsWith("0")) {
                    mCallNumber = mCallNumber.substring(1);
                    mCallNumber = "+" + mCountryCodes + mCallNumber;
                } else {
                    mCallNumber = "+" + mCountryCodes + mCallNumber;
                }
            }
        }

        return mCallNumber;
    }

    /**
     * Get description for emergency events
     *
     * @param contentType type of major event
     * @param event       event
     * @param time        event occurs time
     */
    private void getEventDescription(EmergencyToEvent event, ContentType contentType, String time) {
        // Posts a history entry for the UI: the description is the send time, the payload is the
        // trigger and the code is the emergency id. The address holds a label chosen by content
        // type; any other type takes "Start" or "End" from the state, and other states leave it
        // unset.
        EventPayload payload = new EventPayload(EventType.EMERGENCY_EVENT);
        payload.description = time;
        payload.payload = event.trigger;
        payload.code = String.valueOf(emergencyId);
        switch (contentType) {
            case CONTENT_TYPE_EMAIL:
                payload.address = "Email";
                break;
            case CONTENT_TYPE_END_EMAIL:
                payload.address = "End email";
                break;
            case CONTENT_TYPE_SMS:
                payload.address = "Sms";
                break;
            case CONTENT_TYPE_END_SMS:
                payload.address = "End sms";
                break;
            case CONTENT_TYPE_ALARM:
                payload.address = "Alarm";
                break;
            case CONTENT_TYPE_CALL:
                payload.address = "Call";
                break;
            default:
                if (event.state.equals("start")) {
                    payload.address = "Start";
                } else if (event.state.equals("end")) {
                    payload.address = "End";
                }
                break;

        }

        EventBus.getDefault().post(payload);
    }

    /**
     * get user location
     */
    final void getLocations() {

        // The platform LocationManager branch runs when this condition holds, which includes
        // whenever GPS is off; otherwise the fused API supplies the fix.
        if ("china".equals("china") || !isLocationEnabled(mAgent.manager.getContext())) {
            mLocationManager = (LocationManager) mAgent.manager.getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            try {
                // Platform updates every 5000 ms or 1 m. The request is denied with a
                // SecurityException when location permission is missing, and with an
                // IllegalArgumentException when every provider is off (no best provider).
                mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(criteria, true), 5000, 1, mLocationListener);
                // The best enabled provider is looked up again; when there is none, mLastLocation
                // keeps its previous value.
                if (mLocationManager.getBestProvider(criteria, true) != null) {
                    mLastLocation = mLocationManager.getLastKnownLocation(mLocationManager.getBestProvider(criteria, true));
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Reports immediately whether or not a fix was found; with no fix, getTrackEvent sends
            // "-1,-1" and accuracy -1.
            sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
        } else {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                long currentTimeInterval = System.currentTimeMillis();
                // Example: a fix 4 minutes old gives 240000 < 600000 and is reported; a fix 12
                // minutes old is skipped and left to the coming updates.
                if (currentTimeInterval - mLastLocation.getTime() < RESET_CAN_CALL_OUT_TIME * 10) {
                    sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
                }

            } else {
                // No cached fused fix, so the placeholder location is reported.
                sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_TRACK);
            }

            // Either requests fused updates on the connected client or builds a new client and
            // request.
            startLocationUpdates();
        }

    }

    /**
     * Calculate the next update location time
     *
     * @return time
     */
    final Date getNextUpdateLocationTime() {
        Calendar nextUpdateTime = Calendar.getInstance();
        // The Calendar is lenient, so the minute overflows into the hour: at 10:58 with a 6-minute
        // interval, minute 64 becomes 11:04.
        nextUpdateTime.set(Calendar.MINUTE, nextUpdateTime.get(Calendar.MINUTE) + getSendTrackTimeInterval());
        return nextUpdateTime.getTime();
    }

    final PhoneStateListener getPhoneListener() {
        // Created once and reused, so that stopState unregisters the same instance it registered.
        if (phoneListener == null) {
            phoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Off-hook means the call connected: it is reported as success, and
                    // phoneCallAvailable is set so the hang-up is reported later.
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        phoneCallAvailable = true;
                        sendUpdateCallEvent(CALL_STATE_CALL_SUCCESS);
                    } else if (state == TelephonyManager.CALL_STATE_IDLE
                            || state == TelephonyManager.CALL_STATE_RINGING) {
                        // After this class dialed, the first idle or ringing state ends the cycle:
                        // a ringing incoming call is hung up via killCall, and both cases report
                        // CALLED and clear isCalled.
                        if (isCalled) {
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                killCall(AppServices.getContext());
                                sendUpdateCallEvent(CALL_STATE_CALLED);
                            } else {
                                sendUpdateCallEvent(CALL_STATE_CALLED);
                            }
                            isCalled = false;
                        } else if (phoneCallAvailable) {
                            phoneCallAvailable = false;
                            sendUpdateCallEvent(CALL_STATE_CALLED);
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
        }
        return phoneListener;
    }

    /**
     * @return interval time
     */
    private int getSendTrackTimeInterval() {
        // Battery buckets: above 40 gives 3 minutes, 21 to 40 gives 6, and 20 or less gives 9; for
        // example, 30 gives 6.
        int finalResult = 0;
        int batteryLevel = mAgent.manager.sBatteryLevel;
        if (batteryLevel > 40) {
            finalResult = TRACK_TIME_NORMAL;
        } else if (batteryLevel <= 40 && batteryLevel > 20) {
            finalResult = TRACK_TIME_MEDIUM;
        } else {
            finalResult = TRACK_TIME_LOW;
        }
        return finalResult;
    }

    /**
     * return Track event
     *
     * @param currentTime
     * @return
     */
    private TrackEvent getTrackEvent(String currentTime) {
        // The location is "lat,lon" from the last fix, or "-1,-1" with accuracy -1 when there is
        // none.
        String location = "-1,-1"; // get location here
        float accuracy = -1;
        if (mLastLocation != null) {
            location = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
            accuracy = mLastLocation.getAccuracy();
        }
        return new TrackEvent(location, accuracy, currentTime);
    }

    /**
     * Check if limit time is over
     *
     * @return over or not
     */
    private boolean isOverCallLimitTime() {
        // True when more than 60000 ms have passed since resetCallOutTime; because the time starts
        // at 0, the first check is true.
        return System.currentTimeMillis() - mLastSendEmailSmsTime > RESET_CAN_CALL_OUT_TIME;
    }

    /**
     * load country code from shared preference
     */
    private void loadCountryCodes() {
        SharedPreferences sharedPreferences = mAgent.manager.getContext().getApplicationContext()
                .getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // Reads the decrypted country code from the "wiso" preferences file.
        mCountryCodes = EncryptedPrefs.getEncryptedString(sharedPreferences, "country_code", "encryption_country_code");
    }

    /**
     * make phone call
     *
     * @param phoneNumber
     */
    final void makePhoneCall(String phoneNumber) {
        // From API 23, without CALL_PHONE the call is reported as failed and the UI is asked for
        // permission. On grant it dials the controller's freshly formatted number, not the
        // phoneNumber argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = mAgent.manager.getContext().checkSelfPermission(Manifest.permission.CALL_PHONE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                sendUpdateCallEvent(CALL_STATE_CANNOT_MAKE_CALL);
                AppEvent event = new AppEvent(EventCommand.REQUEST_CALL_PERMISSION);
                event.permissionListener = new PermissionResultListener() {
                    @Override
                    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            prepareCall(formatPhoneNumber(mAgent.getCallEvent().phone_number));
                        }
                    }
                };
                EventBus.getDefault().post(event);

            } else {
                prepareCall(phoneNumber);
            }
        } else {
            prepareCall(phoneNumber);
        }
    }

    /**
     * If the line is busy, ends that call and dials one second later, on the main looper, since
     * this may run on the Bluetooth callback thread, which has none.
     */
    private void prepareCall(final String phoneNumber) {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            startCall(phoneNumber);
        } else {
            killCall(AppServices.getContext());
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCall(phoneNumber);
                }
            }, 1000);
        }
    }

    /**
     * check and prepare recording
     */
    private void prepareRecordingAudio() {
        // Recording needs the preference set to "true" and the manager to allow recording for this
        // device. On API 23 and later it posts a StringPair with a null value, which
        // onEvent(StringPair) ignores when this object receives its own post; it acts only on a
        // reply carrying "true" or "false".
        if (mActivateAudioRecord.equals("true") && mAgent.manager.isRecordEnable(mAgent.deviceMac)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StringPair pair = new StringPair(Manifest.permission.RECORD_AUDIO, null);
                EventBus.getDefault().post(pair);

            } else {
                mAgent.manager.startRecord(tmpGroupId, this);
            }

        }
    }

    /**
     * register receiver
     */
    private void registerReceiverGPS() {
        // Registers at most once; onDestroy unregisters the receiver and nulls it.
        if (mGpsReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GPS);
        mGpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any provider change asks the UI to refresh the location status.
                AppEvent event = new AppEvent(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS);
                event.statusType = AppEvent.STATUS_TYPE_LOCATION;
                EventBus.getDefault().post(event);
            }
        };

        AppServices.getContext().registerReceiver(mGpsReceiver, filter);
    }

    /**
     * set update location alarm
     */
    final void registerUpdateLocationAlarn() {
        // onEvent calls this again after each location refresh, so the 3-minute cycle continues as
        // long as those events arrive.
        AlarmScheduler.setAlarm("com.alrono.wiso.update_emergency_location", 1031, UPDATE_LOCATION);
    }

    /**
     * set alarm to update UI 10 minute
     */
    private void registerUpdateUIAlarm() {
        // Re-armed from onEvent on every history update, giving a 10-minute cycle.
        AlarmScheduler.setAlarm("com.astroteck.wiso.update_emergency_display", 1029, UPDATE_EVENT_HISTORY_TIME);
    }

    /**
     * request result
     */
    final void requestSendSmsEmailResult() {
        // Asks the exchange engine for the send results of the current emergency id.
        CheckSendToEvent wisoToEvent = new CheckSendToEvent(emergencyId);
        AppServices.getExchangeEngine().sendCheckSendResult(wisoToEvent);
    }

    /**
     * Overload for events other than calls; the call status passed on is null.
     */
    final synchronized void sendEmergencyToEvent(long sender_emergency_id, String state, String groupId, ContentType contentType) {
        sendEmergencyToEvent(sender_emergency_id, state, groupId, contentType, null);
    }

    /**
     * send emergency
     *
     * @param sender_emergency_id myId
     * @param state               current action
     * @param groupId             emergency id (grouped SMS/Email)
     * @param contentType         content type of the major event
     * @param callStatus          call status for call events
     */
    private synchronized void sendEmergencyToEvent(long sender_emergency_id, String state, String groupId, ContentType contentType, String callStatus) {
        // Builds one report stamped with the ISO time and the session fields, attaches a sub-event
        // chosen by content type, sends it through the manager, and then posts analytics.
        String time = AppServices.getISOtime();
        EmergencyToEvent wisoToEvent = new EmergencyToEvent(time, false, state, sender_emergency_id, mTrigger,
                mAgent.deviceMac, mAgent.deviceName);
        wisoToEvent.group_id = groupId;
        // Tells the receiver whether messages went through: it comes from the onCreate argument or
        // from a matching EmergencyFromEvent.
        wisoToEvent.sendEndMessage = mSentMessagesSuccessfully;
        wisoToEvent.sender_name = mUserName;
        wisoToEvent.device_type = mAgent.deviceType;
        wisoToEvent.audio = Boolean.valueOf(mActivateAudioRecord);
        // Track reports skip the history entry; they post a LOCATION_EVENT below instead.
        if (contentType != ContentType.CONTENT_TYPE_TRACK) {
            getEventDescription(wisoToEvent, contentType, time);
        }
        switch (contentType) {
            case CONTENT_TYPE_ALARM:
                wisoToEvent.eventType = "alarm";
                wisoToEvent.alarm = mAgent.manager.isAlarmActived();
                break;

            case CONTENT_TYPE_EMAIL:
                wisoToEvent.eventType = "email";
                wisoToEvent.emailEvent = mAgent.getCloneEmailEvent();

                break;
            case CONTENT_TYPE_SMS:
                wisoToEvent.eventType = "sms";
                // Recipient numbers are normalised with formatPhoneNumber before sending.
                SmsEvent event1 = mAgent.getCloneSmsEvent();
                setSmsEvent(event1);
                wisoToEvent.smsEvent = event1;
                break;
            case CONTENT_TYPE_CALL:
                wisoToEvent.eventType = "call";
                wisoToEvent.callEvent = mAgent.getCloneCallEvent();
                // This stays null when a call event is sent through the four-argument overload.
                wisoToEvent.callEvent.status = callStatus;
                break;
            case CONTENT_TYPE_TRACK:
                wisoToEvent.trackEvent = getTrackEvent(time);
                wisoToEvent.eventType = "track";

                EventPayload payload = new EventPayload(EventType.LOCATION_EVENT);
                // The description uses the fix's own time when known, otherwise the short form of
                // the send time.
                payload.description = mLastLocation != null ? new Date(mLastLocation.getTime()).toString() : DateKeyUtils.parseDateShort(time);
                payload.address = wisoToEvent.trackEvent.location;
                payload.payload = String.valueOf(counter++);
                payload.code = String.valueOf(sender_emergency_id);
                EventBus.getDefault().post(payload);
                break;

            case CONTENT_TYPE_END_SMS:
                wisoToEvent.eventType = "end sms";
                SmsEvent emptySms = mAgent.getCloneSmsEvent();
                // End messages carry the user name, limited to 40 characters, with category END.
                emptySms.content = AppUtils.formatUserName(mUserName, USER_NAME_LENGTH_LIMIT);
                emptySms.category = EmergencyToEvent.CATEGORY_END;
                setSmsEvent(emptySms);
                wisoToEvent.smsEvent = emptySms;

                break;
            case CONTENT_TYPE_END_EMAIL:
                wisoToEvent.eventType = "end email";
                wisoToEvent.emailEvent = mAgent.getCloneEmailEvent();
                wisoToEvent.emailEvent.content = AppUtils.formatUserName(mUserName, USER_NAME_LENGTH_LIMIT);
                wisoToEvent.emailEvent.category = EmergencyToEvent.CATEGORY_END;

                break;
            case CONTENT_TYPE_NONE:
                // A state other than "start" or "end" leaves eventType unset.
                if (wisoToEvent.state.equals("start")) {
                    wisoToEvent.eventType = "start";
                } else if (wisoToEvent.state.equals("end")) {
                    wisoToEvent.eventType = "end";
                }
                break;

        }
        mAgent.manager.sendEmergencyEvent(wisoToEvent);
        sendToGoogleAnalytics(wisoToEvent.state, contentType);
    }

    /**
     * send end event
     */
    private void sendEndEvent() {
        // Sends a bare "end" report with no attached sub-event.
        sendEmergencyToEvent(emergencyId, "end", tmpGroupId, ContentType.CONTENT_TYPE_NONE);
    }


    /**
     * send update SMS and Email emergencyToEvent
     *
     * @param contentType
     */
    private void sendMessageEvent(ContentType contentType) {
        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, contentType);
    }

    /**
     * send message event, grouped
     *
     * @param category category of a list of messages
     */
    private void sendMessageEvent(String category) {
        // Sends only the kinds that have recipients. NOTIFY also restarts the one-minute window
        // even when nothing was sent; END sends the end variants and leaves the window alone.
        int smsNumbers = mAgent.getSmsEvent().getRecipients().size();
        int emailNumbers = mAgent.getEmailEvent().getRecipients().size();

        if (category.equals(EmergencyToEvent.CATEGORY_NOTIFY)) {
            if (smsNumbers > 0) sendMessageEvent(ContentType.CONTENT_TYPE_SMS);
            if (emailNumbers > 0) sendMessageEvent(ContentType.CONTENT_TYPE_EMAIL);
            resetCallOutTime();
        } else if (category.equals(EmergencyToEvent.CATEGORY_END)) {
            if (smsNumbers > 0) sendMessageEvent(ContentType.CONTENT_TYPE_END_SMS);
            if (emailNumbers > 0) sendMessageEvent(ContentType.CONTENT_TYPE_END_EMAIL);
        }
    }

    /**
     * send event to google analytics
     *
     * @param state
     * @param contentType
     */
    private void sendToGoogleAnalytics(String state, ContentType contentType) {
        // Nothing is posted while offline. Alarm events post nothing, start posts an "update" with
        // an empty label, and end posts an "end" with empty fields.
        if (AppServices.getNetworkManager().isConnected()) {
            switch (contentType) {
                case CONTENT_TYPE_ALARM:

                    break;
                case CONTENT_TYPE_EMAIL:

                    EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "update", "email", mTrigger));
                    break;
                case CONTENT_TYPE_SMS:
                    EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "update", "sms", mTrigger));
                    break;
                case CONTENT_TYPE_CALL:
                    EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "update", "call out", mTrigger));
                    break;
                case CONTENT_TYPE_TRACK:
                    EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "update", "location", mTrigger));
                    break;
                default:
                    if (state.equals("start")) {
                        EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "update", "", mTrigger));
                    } else if (state.equals("end")) {
                        EventBus.getDefault().post(new EventPayload(EventType.GA_EMERGENCY_EVENT, "end", "", ""));
                    }
                    break;
            }
        }
    }

    /**
     * Send a call status update
     *
     * @param callStatus
     */
    final void sendUpdateCallEvent(String callStatus) {
        // Every call status update goes out as a CALL content event in the current group.
        sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_CALL, callStatus);
    }

    /**
     * start update location
     */
    final void startLocationUpdates() {
        // The flag is set before either branch. If the client is not yet connected, a new client
        // and request are built instead of requesting updates.
        if (!isUpdatingLocation) {
            isUpdatingLocation = true;
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListenerFused);
            } else {
                buildGoogleApiClient();
                createLocationRequest();
            }
        }
    }

    /**
     * set sound off
     */
    private void stopSound() {
        // Restores the saved volume first; the player is stopped and released only while it is
        // playing.
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume_level, 0);
        }
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * save the current media volume and set it to max
     */
    private void turnVolumeToMax() {
        // Saves the current music volume before raising it to the stream maximum, so stopSound can
        // put it back.
        if (audioManager == null) {
            audioManager = (AudioManager) AppServices.getStateManager().getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        mVolume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    public void buildLocations() {
        if ("china".equals("china")) {
        }
        // Connecting the client leads to getLocations through mConnectionCallbacks.
        buildGoogleApiClient();
        createLocationRequest();
    }

    /**
     * check if gps is set on on this device
     *
     * @param context
     * @return enable or not
     */
    public boolean isLocationEnabled(Context context) {
        // Only the GPS provider is checked, so network location alone counts as disabled.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gps_enabled;
    }

    /**
     * Reaches the hidden getITelephony method and invokes endCall on its result; any exception,
     * including a null telephonyManager, returns false.
     */
    public boolean killCall(Context context) {
        boolean cancelDone;
        try {
            // Use the stored TelephonyManager
            TelephonyManager telephonyManager = this.telephonyManager;

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);
            cancelDone = true;
        } catch (Exception ex) { // Many things can go wrong with reflection calls
            cancelDone = false;
        }
        return cancelDone;
    }


    public void onCreate() {
        // Starts a fresh session: offline id 0, state "start", the current ISO time as group id,
        // no prior successful send, and isFromConnection true so recording may begin.
        onCreate(0L, "start", AppServices.getISOtime(), false, true);
    }

    public void onCreate(long offlineId, String state, String groupId, boolean sendEndMessage) {
        // Passes isFromConnection as false, so setRecordAudio will not start recording.
        onCreate(offlineId, state, groupId, sendEndMessage, false);
    }

    public void onCreate(long offlineId, String state, String groupId, boolean sendEndMessage, boolean isFromConnection) {
        // Listeners are registered first so the reply to the start event can update emergencyId.
        // Preferences, ids, group id and country codes are set before onCreateEmergencyActions
        // sends anything or formats numbers.
        EventBus.getDefault().register(this);

        AppServices.getExchangeEngine().registerEmergencyEventListener(this);

        if (sharedPreferences == null) {
            sharedPreferences = AppServices.getStateManager().getContext().getApplicationContext()
                    .getSharedPreferences("wiso", Context.MODE_PRIVATE);
        }
        mUserName = EncryptedPrefs.getEncryptedString(sharedPreferences, "user_name", "encryption_user_name");
        isNeedEndMessage = Boolean.valueOf(EncryptedPrefs.getEncryptedString(sharedPreferences, "need_send_end_message",
                "encryption_need_send_end_message", "false"));
        mActivateAudioRecord = EncryptedPrefs.getEncryptedString(sharedPreferences, "activate_audio_record",
                "encryption_activate_audio_record", "false");
        emergencyId = offlineId;
        mSentMessagesSuccessfully = sendEndMessage;
        // Setting this to now lets the first fix be reported immediately.
        mNextUpdateLocationTime = new Date(); // make sure that update right away
        tmpGroupId = groupId;
        // Must be parsed before setUI, which passes it to the fragment.
        mStartTime = DateKeyUtils.parseDateShort(groupId, "yyyy-MM-dd hh:mm a");
        loadCountryCodes();
        registerReceiverGPS();
        setUI();
        startUpdateUI();
        onCreateEmergencyActions(state, groupId);
        setRecordAudio(isFromConnection);
        buildLocations();
        registerUpdateLocationAlarn();

    }

    public void onCreateEmergencyActions(String state, String groupId) {
        // Only the "start" state sends the start report and the first notifications; a whistle
        // trigger also reports a recording-failed code for the device.
        if (state.equals("start")) {
            sendEmergencyToEvent(emergencyId, state, groupId, ContentType.CONTENT_TYPE_NONE);
            sendSmsEmailEvent(mTrigger, FROM_STATE_FIRST);
            if (mTrigger.equals("whistle")){
                mAgent.manager.sendRecordingFailedEvent(emergencyId, tmpGroupId, mAgent.deviceMac, 0x00080004);
            }
        }

        // From here on, call events follow the line's state until stopState stops listening.
        telephonyManager = (TelephonyManager) AppServices.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Call events follow the call's state from here on; stopState stops listening.
        telephonyManager.listen(getPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);

        // With the SIM ready and a number, it dials. With a number but no ready SIM, it reports
        // failure, and a whistle trigger sounds the alarm unless recording is running. With no
        // number, only a whistle trigger sounds the alarm; a button trigger does nothing here.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && mAgent.getCallEvent().phone_number != null &&
                mAgent.getCallEvent().phone_number.length() != 0) {
            makePhoneCall(formatPhoneNumber(mAgent.getCallEvent().phone_number));
        } else if ((mAgent.getCallEvent().phone_number != null && mAgent.getCallEvent().phone_number.length() != 0) && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            sendUpdateCallEvent(CALL_STATE_CANNOT_MAKE_CALL);
            if (mTrigger.equals("whistle") && !isEnded) {
                if (!mAgent.manager.isAudioRecording()) soundAlarm();
            }
        } else if (mTrigger.equals("whistle") && !isEnded) {
            soundAlarm();
        }


    }

    public void onDestroy() {
        // Only removes the EventBus and GPS receiver registrations; stopState does the rest of the
        // teardown.
        EventBus.getDefault().unregister(this);

        if (mGpsReceiver != null) {
            AppServices.getContext().unregisterReceiver(mGpsReceiver);
            mGpsReceiver = null;
        }
    }

    @Override
    public void onEmergencyEventSentFinish(boolean isSuccess, EmergencyToEvent wisoToEvent, EmergencyFromEvent wisoFromEvent) {
        // Adopts the server's id only after a successful start event for this session's group.
        if (isSuccess && wisoToEvent.state.equals("start") && wisoToEvent.group_id.equals(tmpGroupId)) {
            emergencyId = wisoFromEvent.emergency_id;
        }
    }

    public void onEvent(AppEvent event) {
        // A history update re-arms the 10-minute alarm and asks for send results; a location
        // update refreshes the fix and re-arms the 3-minute alarm.
        if (event.command.equals(EventCommand.UPDATE_EMERGENCY_EVENT_HISTORY)) {
            registerUpdateUIAlarm();
            requestSendSmsEmailResult();
        } else if (event.command.equals(EventCommand.UPDATE_EMERGENCY_LOCATION)) {
            getLocations();
            registerUpdateLocationAlarn();
        }
    }

    public void onEvent(StringPair pair) {
        // Handles the answered permission pair: "false" asks the UI for permission and records on
        // grant, "true" records at once, and null is ignored.
        if (pair.key.equals(Manifest.permission.RECORD_AUDIO)) {
            if (pair.value != null) {
                if (pair.value.equals("false")) {

                    AppEvent event = new AppEvent(EventCommand.REQUEST_AUDIO_PERMISSION);
                    event.permissionListener = new PermissionResultListener() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                mAgent.manager.startRecord(tmpGroupId, EmergencyState.this);
                            }
                        }
                    };
                    EventBus.getDefault().post(event);
                } else if (pair.value.equals("true")) {
                    mAgent.manager.startRecord(tmpGroupId, EmergencyState.this);
                }
            }
        }
    }

    public void onEvent(EmergencyFromEvent event) {
        // Marks messages as sent only for the current emergency and only when the emergency id or
        // the SMS id is positive.
        if (event.emergency_id == emergencyId && (event.emergency_id > 0 || event.sms_id > 0)) {
            mSentMessagesSuccessfully = true;
        }
    }

    // audio recording

    @Override
    public void onRecordStart(String msg, Exception e) {

        // Record status is 2 on error and 0 on a successful start; onRecordStop below uses 1 for a
        // stop.
        AppEvent event1 = new AppEvent(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS);
        event1.statusType = 2;
        if (e != null) {
            event1.record_status = 2;
        } else {
            event1.record_status = 0;
        }
        EventBus.getDefault().post(event1);

    }

    @Override
    public void onRecordStop(String msg, Exception e) {
        AppEvent event1 = new AppEvent(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS);
        event1.statusType = 2;
        if (e != null) {
            event1.record_status = 2;
        } else {
            event1.record_status = 1;
        }
        EventBus.getDefault().post(event1);
    }


    public void resetCallOutTime() {
        // Restarts the one-minute window checked by isOverCallLimitTime.
        mLastSendEmailSmsTime = System.currentTimeMillis();
    }

    public void sendSmsEmailEvent(String trigger, int fromState) {
        // A later whistle trigger sounds the alarm before the UI and messages are handled.
        if (trigger.equals("whistle") && fromState == FROM_STATE_AFTER) {
            soundAlarm();
        }
        if (fromState == FROM_STATE_AFTER) {
            EmergencyFragment fragment = new EmergencyFragment();
            fragment.setStartTime(mStartTime);
            fragment.setDeviceMacAddress(mAgent.deviceMac);
            AppEvent addFragmentEvent = new AppEvent(EventCommand.ADD_FRAGMENT, fragment, EmergencyFragment.class.getSimpleName());
            EventBus.getDefault().post(addFragmentEvent);
        }

        // Upgrading from button to whistle sends at once, whatever the window. Otherwise messages
        // go only after a minute: at creation the time is 0 so they send, and a trigger 30 seconds
        // later is skipped.
        if (mTrigger.equals("button") && trigger.equals("whistle")) {
            mTrigger = trigger;
            sendMessageEvent(EmergencyToEvent.CATEGORY_NOTIFY); // send right away to reset initial time
        } else if (isOverCallLimitTime()) {  // after 1 minute
            sendMessageEvent(EmergencyToEvent.CATEGORY_NOTIFY);
        }
    }

    public void setRecordAudio(boolean isRecordAudio) {
        // Recording is considered only when requested and only for a button trigger.
        if (isRecordAudio && mTrigger.equals("button")) {
            prepareRecordingAudio();
        }
    }

    public void setSmsEvent(SmsEvent event) {
        // Rewrites each recipient's number in place.
        for (SmsEvent.SmsRecipient recipient : event.getRecipients()) {
            recipient.recipient_number = formatPhoneNumber(recipient.recipient_number);
        }
    }

    public void setUI() {
        // The UI subscriber receives the fragment together with its class name as a tag.
        EmergencyFragment fragment = new EmergencyFragment();
        fragment.setStartTime(mStartTime);
        fragment.setDeviceMacAddress(mAgent.deviceMac);
        AppEvent addFragmentEvent = new AppEvent(EventCommand.ADD_FRAGMENT, fragment, EmergencyFragment.class.getSimpleName());
        EventBus.getDefault().post(addFragmentEvent);
    }

    public boolean soundAlarm() {
        // Returns false while any call is active. Otherwise it raises the volume and, if no alarm
        // is active yet, starts the looping sound, marks the alarm active, reports an ALARM event
        // and returns true.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) AppServices.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return false;
        } else {
            turnVolumeToMax();
            boolean isAlarmActived = mAgent.manager.isAlarmActived();
            try {
                if (!isAlarmActived) {
                    if (mPlayer == null) {
                        mPlayer = MediaPlayer.create(AppServices.getStateManager().getContext(), R.raw.emergency_sound);
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                isPrepared = true;
                            }
                        });
                    } else {
                        // A reused player is prepared again only if the prepared listener has not
                        // fired.
                        if (!isPrepared) {
                            mPlayer.prepare();
                        }
                    }
                    mPlayer.setLooping(true);
                    mPlayer.start();

                    mAgent.manager.setIsAlarmActivated(true);
                    sendEmergencyToEvent(emergencyId, "update", tmpGroupId, ContentType.CONTENT_TYPE_ALARM);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void startCall(final String phoneNumber) {
        // Dials on the main looper after 100 ms; isCalled is set right after the intent starts, so
        // the listener treats the next idle or ringing state as the end of this call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mAgent.manager.getContext().startActivity((new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                isCalled = true;

                AppEvent event = new AppEvent(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS);
                event.statusType = 3;
                EventBus.getDefault().post(event);
                sendUpdateCallEvent(CALL_STATE_CALLING);
            }
        }, 100);
    }

    public void startUpdateUI() {
        // The first display refresh is posted 10 seconds after scheduling the 10-minute alarm.
        registerUpdateUIAlarm();  // schedule the next UI update
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AppEvent appEvent = new AppEvent(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS);
                EventBus.getDefault().post(appEvent);
            }
        }, 10000);
    }

    /**
     * Stop tracking new location
     */
    protected void stopLocationUpdates() {
        // Fused updates are removed only if they were flagged and the client is connected; the
        // platform listener is removed whenever a LocationManager was created.
        if (isUpdatingLocation) {
            isUpdatingLocation = false;
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListenerFused);
            }
        }
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopState() {
        // isEnded is set first so that no new alarm sound starts. Sound and recording stop, then
        // end messages go out before the end report. After that, location, the client, the
        // exchange listener, the alarm flag and call listening are released, and onDestroy runs
        // last.
        isEnded = true;
        stopSound();

        mAgent.manager.stopRecord();

        if (isNeedEndMessage) sendMessageEvent(EmergencyToEvent.CATEGORY_END);

        sendEndEvent();
        stopLocationUpdates();
        mGoogleApiClient.disconnect();

        AppServices.getExchangeEngine().unregisterEmergencyEventListener(this);

        mAgent.manager.setIsAlarmActivated(false);

        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        onDestroy();
    }
}
