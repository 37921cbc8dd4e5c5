/*
 * Runs a long-lived background service that sets up the app framework once, stays in the
 * foreground with a persistent notification, and reacts to start intents and event-bus messages.
 * Both onCreate and boot or package-replaced intents reach initialize. It registers on the default
 * EventBus, opens the "wiso" preferences, creates and binds the framework, goes foreground and
 * starts the device manager's report timer. Later intents route each action string to a device
 * read, a server request or a re-posted event. Bus events rebuild the persistent notification,
 * issue or cancel other notifications, and forward analytics reports. The notification title and
 * persistent flag live in static fields, so later refreshes reuse the last purchase state.
 */
package com.alrono.wisoapp.background;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.GoogleAnalyticsHandler;
import com.alrono.wisoapp.Util.StringPair;
import com.alrono.wisoapp.Util.WisoNotificationBuilder;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.FrameworkHolder;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent.ReportDevice;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.alrono.wisoapp.framework.database.Device;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.util.List;

public class WisoService extends Service {

    /**
     * Guards initialize so setup runs once per instance even when onCreate and a boot intent both
     * call it; it is set only inside the synchronized initialize.
     */
    private volatile boolean initialized;
    private final IBinder binder = new ServiceBinder(this);

	/**
	 * Third argument given to issuePersistentNotification; purchase results change it and
	 * UPDATE_NOTIFICATION refreshes reuse it. Being static, it outlives a single service instance.
	 */
	private static boolean notificationPersistent = true;
    /**
     * Title from the last purchase result, reissued by UPDATE_NOTIFICATION; it stays "WISO" until
     * a non-failing result arrives.
     */
    private static String notificationTitle = "WISO";
	
	/**
	 * Stops startForeground from being called twice; it is cleared on destroy and on
	 * CANCEL_FOREGROUND so promotion can happen again.
	 */
	public static boolean foregroundActive = false;
	
	private WisoNotificationBuilder notificationBuilder;

    private SharedPreferences preferences;
    /**
     * A single editor is kept and reused by every saveEncryptedPreference write.
     */
    private SharedPreferences.Editor preferencesEditor;
    
    volatile String pendingValueB = "";
    volatile String pendingValueC = "";
    volatile String pendingValueD = "";
    volatile String pendingValueE = "";
    
    /**
     * Starts from the disconnected text and swaps in the first reported device whose status is
     * "online". For example, devices [A offline, B online, C online] give the connected text
     * naming B. With no online device, the disconnected text stays.
     */
    private String buildNotificationText() {
    	String notificationText = this.getResources().getString(R.string.str_notification_content_text_disconnect);
		List<ReportDevice> devices = AppServices.getBleDeviceManager().getReportServerToEvent().devices;
		for(ReportDevice device : devices) {
			if(device.status.equals("online")) {
				notificationText = String.format(this.getResources().getString(R.string.str_notification_content_text_connect_with), device.name);
				break;
			}
		}
		
		return notificationText;
    }
    
    /**
     * Writes the encrypted value under encryptKey and removes the plain key in the same commit, so
     * only the encrypted entry is left. If encryption throws, nothing is committed and the old
     * entries stay.
     */
    private void saveEncryptedPreference(String key, String encryptKey, String value) {
        try {
            preferencesEditor.remove(key).putString(encryptKey, DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, value)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public synchronized IBinder onBind(final Intent intent) {
		return binder;
	}
    
	@Override
	public synchronized void onCreate() {
		super.onCreate();
		// Runs after super.onCreate so the service context is ready for preferences, notifications
		// and framework setup.
		initialize();
	}
	
	private synchronized void initialize() {
		if (!initialized) {
			initialized = true;
			// Registering before the framework starts means events posted during that start
			// already reach this service's handlers; onDestroy unregisters.
			EventBus.getDefault().register(this);
			
			// Built before startForegroundIfNeeded, which needs it for the foreground
			// notification.
			notificationBuilder = new WisoNotificationBuilder(getApplicationContext());
            preferences = getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
            preferencesEditor = preferences.edit();
            
			initFramework();

			startForegroundIfNeeded();
	            
			AppServices.getBleDeviceManager().startReportTimer();
		}
	}
	
	/**
	 * Promotes the service with notification ID 1001 unless the static flag shows it already did;
	 * called from initialize and on PUT_WISO_TO_FOREGROUND.
	 */
	private void startForegroundIfNeeded() {
		if(!foregroundActive) {
			startForeground(1001, notificationBuilder.getWisoNotification());
	        foregroundActive = true;
		}
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in initialize, so a destroyed instance receives no further
        // bus events.
        EventBus.getDefault().unregister(this);
        // Foreground status ends with the service, so a recreated service starts it again.
        foregroundActive = false;
    }
    
    @Override
    public synchronized boolean onUnbind(final Intent intent) {
        return super.onUnbind(intent);
    }
    
	@Override
	public synchronized int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			final String action = intent.getAction();

			if (action != null) {
                if ("com.alrono.wiso.action.BOOT_COMPLETED".equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
					// If onCreate already ran setup, initialize returns without doing anything, so
					// repeated boot intents are harmless.
					initialize();
				} else if(action.equals("com.alrono.wiso.init_framework")) {
					EventBus.getDefault().post(new AppEvent<Object>(EventCommand.FRAMEWORK_INIT_FINNISH));
				} else if(action.equals("com.alrono.wiso.battery_log")) {
					// Only the first stored device's battery is read; with an empty list nothing
					// happens.
					final List<Device> devices = AppServices.getBleDeviceManager().getDevices();
					if(devices.size() > 0) {
						final String macAddress = devices.get(0).macAddress;
						AppServices.getBleDeviceManager().readBattery(macAddress);
					}
				} else if(action.equals("com.alrono.wiso.report") && AppServices.getExchangeEngine() != null) {
                    // Server requests go out only when a decrypted user id is stored and
                    // non-empty; an absent or empty id skips the request.
                    String userId = EncryptedPrefs.getEncryptedString(preferences, "user_id", "encryption_user_id");
                    if(userId.length() > 0) {
                        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
                    }
                } else if(action.equals("com.alrono.wiso.report_device") && AppServices.getExchangeEngine() != null) {
                    String userId = EncryptedPrefs.getEncryptedString(preferences, "user_id", "encryption_user_id");
                    if(userId.length() > 0) {
                        AppServices.getExchangeEngine().sendReportDeviceInformation(AppServices.getBleDeviceManager().getReportServerToEvent());
                    }
                } else if(action.equals("com.alrono.wiso.report_pressure") && AppServices.getExchangeEngine() != null) {
					final List<Device> devices = AppServices.getBleDeviceManager().getDevices();
					// Pressure is read only from the first device, and only when its
					// defaultSmsType is 1; a null or empty list does nothing.
					if(devices != null && devices.size() > 0 && devices.get(0).defaultSmsType == 1) {
						final String macAddress = devices.get(0).macAddress;
						AppServices.getBleDeviceManager().readPressure(macAddress);
					}
				} else if(action.equals("com.alrono.wiso.ble_auto_connect") && AppServices.getBleDeviceManager() != null) {
					AppServices.getBleDeviceManager().startReconnectTimer();
                } else if(action.equals("com.astroteck.wiso.update_emergency_display")) {
                    EventBus.getDefault().post(new AppEvent<Object>(EventCommand.UPDATE_EMERGENCY_EVENT_HISTORY));
                } else if(action.equals("com.alrono.wiso.stop_audio_record")) {
                    AppServices.getStateManager().stopRecord();
                } else if(action.equals("com.alrono.wiso.update_emergency_location")) {
                    EventBus.getDefault().post(new AppEvent<Object>(EventCommand.UPDATE_EMERGENCY_LOCATION));
                }
			}
		}

		return START_STICKY;
	}
	
	public void onEvent(ReportServerFromEvent event) {

    }
	
	private void initFramework() {
		// create runs before getInstance is used, so the binding call acts on the holder just
		// built with this service.
		FrameworkHolder.create(this);

    	// Bind services when background service start
		FrameworkHolder.getInstance().bindService(this);
	}
	
	/**
	 * Turns a purchase status into the persistent notification's title and flag and issues one-off
	 * alerts. A "fail" result changes nothing at all, not even the stored title.
	 */
	public void onEventMainThread(RetrieveIapFromEvent event) {
		String notificationText = this.getString(R.string.str_app_name);
		if(!event.result.equals("fail")) {
			if(event.type.equals("free")) {
				// "free" shows the remaining count, with its own text when the count is zero.
				if(event.free_count == 0) {
					notificationText = this.getResources().getString(R.string.str_profile_sms_service_zero);
				} else {
					notificationText = String.format(this.getResources().getString(R.string.str_profile_sms_service_2), event.free_count);
				}
				
				notificationPersistent = true;
				
				if(event.free_count <= 3) {
					// Alerts once per count value. The default "false" never equals a number, so
					// the first low count always alerts. If "2" is stored, another 2 stays silent,
					// while a 1 alerts and stores "1".
					String last = EncryptedPrefs.getEncryptedString(preferences, "is_sms_left_notified", "encryption_is_sms_left_notified", "false");
					if(!last.equals(String.valueOf(event.free_count))) {
						notificationBuilder.issueSmsLeftNotification(event.free_count);
						
						saveEncryptedPreference("is_sms_left_notified", "encryption_is_sms_left_notified", String.valueOf(event.free_count));
					}
				} else {
					// A count above 3 cancels notification 1003 and leaves the stored count, so
					// dropping back to the same low count later does not alert again.
					notificationBuilder.cancelNotification(1003);
				}
			} else if(event.type.equals("subscribed")) {
				Boolean isExpired = DateKeyUtils.isDateExpiration(event.subscribe_date, event.subscribe_type);
				
				// An expired subscription empties the title and alerts once; the stored "true"
				// holds until an unexpired result resets it to "false".
				if(isExpired) {
					notificationPersistent = true;
					notificationText = "";
					
					String last = EncryptedPrefs.getEncryptedString(preferences, "is_sms_service_expiration_notified", "encryption_is_sms_service_expiration_notified", "false");
					if(last.equals("false")) {
						notificationBuilder.issueSmsServiceExpiredNotification();
						
						saveEncryptedPreference("is_sms_service_expiration_notified", "encryption_is_sms_service_expiration_notified", "true");
					}
				} else {
					notificationBuilder.cancelNotification(1003);
					notificationBuilder.cancelNotification(1004);

					saveEncryptedPreference("is_sms_service_expiration_notified", "encryption_is_sms_service_expiration_notified", "false");
					
					// An active subscription is the only case that makes the persistent
					// notification non-persistent.
					notificationPersistent = false;
					notificationText = this.getResources().getString(R.string.str_notification_title_sms_service_premium);
				}
			} else if(event.type.equals("block")) {
				notificationText = this.getResources().getString(R.string.str_iap_blocked);
			}
			
			// "block" and unknown types keep the previous persistent flag but still replace the
			// title.
			notificationTitle = notificationText;
			notificationBuilder.issuePersistentNotification(notificationText, buildNotificationText(), notificationPersistent);
		}
	}
	
	/*
	 * Answers a record-audio permission query that arrives without a value
	 */
	public void onEvent(final StringPair product) {
		// The reply keeps the key but carries a non-null value, so this handler ignores its own
		// post. Below API 23 there are no runtime permissions to check, and nothing is posted.
		if(Build.VERSION.SDK_INT >= 23 && product.value == null) {
			boolean isPermitted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
			EventBus.getDefault().post(new StringPair(product.key, isPermitted ? "true" : "false"));
		}
	}
	
	public void onEvent(EventPayload event) {
		// The application object must be a GoogleAnalyticsHandler, or the cast throws. The tracker
		// is fetched for every event, including those that report nothing.
		Tracker tracker = ((GoogleAnalyticsHandler)this.getApplication()).getDefaultTracker();
		
		// Each analytics case sends different payload fields. RETRIEVE_PRESSURE reports first and
		// then passes to both pressure handlers, while unlisted types are ignored.
		switch (event.type) {
		// Google Analytics
		case RETRIEVE_PRESSURE:
			GoogleAnalyticsHandler.sendReportToGooglePressure(tracker, event.label);
			handlePressureEvent(event);
			handleRetrievePressureDone(event);
			break;
		case LOGIN_SNS:
			GoogleAnalyticsHandler.sendReportToGoogleLoginSNS(tracker, event.text);
			break;
		case DELAY_EVENT:
			GoogleAnalyticsHandler.sendReportToGoogleDelayedEmergency(tracker, event.title, event.text, event.detail);
			break;
		case SUBSCRIPTION:
			GoogleAnalyticsHandler.sendReportToGoogleSubscribe(tracker, event.source);
			break;
		case SUBSCRIBE_SUCCESSFUL:
			GoogleAnalyticsHandler.sendReportToGoogleSubscribeSuccessful(tracker, event.source);
			break;
		case GA_EMERGENCY_EVENT:
			GoogleAnalyticsHandler.sendReportToGoogleEmergency(tracker, event.title, event.label, event.detail);
			break;
		case EMERGENCY_EVENT:
		case DEVICE_CONNECTION:
		case LOCATION_EVENT:
		case BATTERY_LOG:
			handleNotificationEvent(event);
			break;
		default:
			break;
		}
	}
	
    private void handlePressureEvent(EventPayload event) {
        
    }
    
    private void handleNotificationEvent(EventPayload event) {
    	
    }
    
    private void handleRetrievePressureDone(EventPayload event) {
		
    }
	/*
	 * Issue notification dynamically
	 */
	public void onEventMainThread(final AppEvent appEvent) {
		if(appEvent.command == EventCommand.UPDATE_NOTIFICATION) {
			// Keeps the title and flag from the last purchase result but rebuilds the content text
			// from current device status.
			notificationBuilder.issuePersistentNotification(notificationTitle, buildNotificationText(), notificationPersistent);
		} else if(appEvent.command == EventCommand.CLEAR_NOTIFICATION) {
			// Shows the default persistent notification with no device online and cancels the
			// others. The static title and flag are left alone, so a later UPDATE_NOTIFICATION
			// brings back the last purchase state.
			notificationBuilder.issuePersistentNotification(this.getResources().getString(R.string.str_app_name), this.getResources().getString(R.string.str_notification_content_text_disconnect), true);
			notificationBuilder.cancelNotification(1005);
			notificationBuilder.cancelNotification(1002);
			notificationBuilder.cancelNotification(1004);
			notificationBuilder.cancelNotification(1003);
		} else if(appEvent.command == EventCommand.ISSUE_EMERGENCY_NOTIFICATION) {
			notificationBuilder.issueEmergencyNotification();
		} else if(appEvent.command == EventCommand.CANCEL_EMERGENCY_NOTIFICATION) {
			notificationBuilder.cancelNotification(1005); // Clear emergency notification!
		} else if(appEvent.command == EventCommand.PUT_WISO_TO_FOREGROUND){
			startForegroundIfNeeded();
		} else if(appEvent.command == EventCommand.CANCEL_FOREGROUND){
			// Passing true also removes the foreground notification; clearing the flag lets
			// PUT_WISO_TO_FOREGROUND promote the service again.
			stopForeground(true);
			foregroundActive = false;
		} else if(appEvent.command == EventCommand.ISSUE_EMPTY_NOTIFICATION) {
			// A single space is passed as the content text instead of an empty string, and the
			// notification is issued as non-persistent.
			notificationBuilder.issuePersistentNotification(this.getResources().getString(R.string.str_app_name), " ", false);
		} else if(appEvent.command == EventCommand.ISSUE_NO_BLUETOOTH_NOTIFICATION){
            notificationBuilder.issueNoBluetoothNotification();
        } else if(appEvent.command == EventCommand.CLEAR_NO_BLUETOOTH_NOTIFICATION){
            notificationBuilder.cancelNotification(1006);
        } else if(appEvent.command == EventCommand.ISSUE_LOW_BATTERY_NOTIFICATION){
            notificationBuilder.issueBatteryNotification(appEvent.deviceName);
        } else if(appEvent.command == EventCommand.CANCEL_LOW_BATTERY_NOTIFICATION){
            notificationBuilder.cancelNotification(1002);
        } else if(appEvent.command == EventCommand.ISSUE_UPDATING_FIRMWARE){
            notificationBuilder.issueUpdatingFirmware(appEvent.deviceName);
        } else if(appEvent.command == EventCommand.CANCEL_NOTIFICATION){
            // Cancels whatever ID the sender put in requestCode; the other cancel commands use
            // fixed IDs.
            notificationBuilder.cancelNotification(appEvent.requestCode);
        } else if(appEvent.command == EventCommand.ISSUE_NEED_UPDATE_FIRMWARE_NOTIFICATION){
			notificationBuilder.issueNeedUpdateFirmware(appEvent.deviceName, appEvent.deviceMac, appEvent.firmwareRevision);
		} else if(appEvent.command == EventCommand.ISSUE_END_UPDATE_FIRMWARE_NOTIFICATION){
			notificationBuilder.issueEndUpdateFirmware(appEvent.description);
		} else if(appEvent.command == EventCommand.ISSUE_CONNECTION_TIME_NOTIFICATION){
			// Times come from BleConnectionHelper's static fields, not from the event, so they
			// show whatever values were last stored there.
			notificationBuilder.issueConnectionTime(BleConnectionHelper.connectionTimeStart, BleConnectionHelper.connectionTimeEnd);
		}
	}
}
