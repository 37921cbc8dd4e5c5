/*
 * Shows the live state of an active emergency and lets the user end it. Creating the view
 * registers with the event bus and restores any saved counts. It then posts events that issue the
 * emergency notification and request location, and picks the device image from the Bluetooth
 * device manager. Bus events then refresh the email and SMS delivery counts, the recorder status,
 * and the location and network indicators. Holding the stop button longer than 2000 ms calls
 * stopEmergency, which ends every emergency state and leads back to the history screen once the
 * waiting dialog is dismissed.
 */
package com.alrono.wisoapp.view.Other;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.CircularCountdown;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.alrono.wisoapp.framework.network.NetworkEvent;

import de.greenrobot.event.EventBus;

public class EmergencyFragment extends Fragment {
	/**
	 * Codes the recorder reports in AppEvent.record_status; setRecordStatus maps each one to a
	 * label, and any other value, such as the initial -1, leaves the label as the layout set it.
	 */
	public static final int RECORD_STATUS_RECORDING = 0;
	public static final int RECORD_STATUS_RECORDED = 1;
	public static final int RECORD_STATUS_RECORD_FAIL = 2;

	/**
	 * Bundle keys shared by onSaveInstanceState and the restore block in onCreateView; both sides
	 * must use the same key for a value to survive recreation.
	 */
	private static final String SAVE_START_TIME = "start_time";
	private static final String SAVE_MAIL_SUCCESS = "mail_success";
	private static final String SAVE_MAIL_FAIL = "mail_fail";
	private static final String SAVE_SMS_SUCCESS = "sms_success";
	private static final String SAVE_SMS_FAIL = "sms_fail";
	private static final String SAVE_RECORD_STATUS = "record_status";
	private static final String SAVE_DEVICE_MAC = "device_mac";

	/**
	 * Request codes for the settings screens; the location indicator is re-read in onResume when
	 * the user comes back from them.
	 */
	private static final int REQUEST_CODE_LOCATION_SETTING = 301;
	private static final int REQUEST_CODE_NETWORK_SETTING = 302;
	// -1 until the recorder reports, which shows no recording status.
	private int mRecordStatus = -1;

	/**
	 * Delivery counts from the last successful CheckSendFromEvent, kept so they can be saved and
	 * shown again after recreation.
	 */
	private int smsSuccess;
	private int mailSuccess;
	private int smsFail;
	private int mailFail;

	private String mDeviceName;

	private AQuery aq;
	private String mStartTime;
	private String mDeviceMacAddress;
	private AnimationDrawable mAnimSignal;
	private AlertDialog mSmsCountDialog;
	/**
	 * Set only by stopEmergency; it gates both the SMS-count dialog and the navigation in the
	 * waiting dialog's dismiss listener.
	 */
	boolean isStop = false;
	private boolean isPause = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Assigned at the end of onCreateView; the stop button's touch listener reaches it only
	 * through touches, which come after the view exists.
	 */
	CircularCountdown mCircleProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_emergency_v2,
				container, false);
		EventBus.getDefault().register(this);

		// The null check skips the bundle when this instance already holds a start time, for
		// example when its view is rebuilt while the fragment object lives on; a fresh instance
		// has null fields and takes every value from the bundle.
		if (savedInstanceState != null && mStartTime == null) {
			mStartTime = savedInstanceState.getString(SAVE_START_TIME);
			mailSuccess = savedInstanceState.getInt(SAVE_MAIL_SUCCESS);
			mailFail = savedInstanceState.getInt(SAVE_MAIL_FAIL);
			smsSuccess = savedInstanceState.getInt(SAVE_SMS_SUCCESS);
			smsFail = savedInstanceState.getInt(SAVE_SMS_FAIL);
			mRecordStatus = savedInstanceState.getInt(SAVE_RECORD_STATUS);
			mDeviceMacAddress = savedInstanceState.getString(SAVE_DEVICE_MAC);
		}
		aq = new AQuery(getActivity(), rootView);
		aq.id(R.id.text_start_time).text(mStartTime);
		// Restored counts and recording status are shown again.
		if (savedInstanceState != null) {
			aq.id(R.id.text_email_success).text(String.valueOf(mailSuccess));
			aq.id(R.id.text_email_fail).text(String.valueOf(mailFail));
			aq.id(R.id.text_sms_success).text(String.valueOf(smsSuccess));
			aq.id(R.id.text_sms_fail).text(String.valueOf(smsFail));
			setRecordStatus(mRecordStatus);
		}
		// AQuery binds these handlers by method name through reflection, so renaming
		// onClickNetworkSetting or onClickLocationSetting breaks the buttons without a compile
		// error.
		aq.id(R.id.button_connection).clicked(this, "onClickNetworkSetting");
		aq.id(R.id.button_location).clicked(this, "onClickLocationSetting");

		ImageButton stopButton = (ImageButton)rootView.findViewById(R.id.stop_button);
		stopButton.setOnTouchListener(new View.OnTouchListener() {
			long lastTouchTime = 0;
			final  EmergencyFragment fragment = EmergencyFragment.this;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Example: a press at t=0 starts the ring; a release at 2500 ms exceeds 2000, so
				// stopEmergency runs and true is returned; a release at 1500 ms only resets the
				// ring.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					lastTouchTime = System.currentTimeMillis();
					fragment.mCircleProgress.start();
				}

				else if (event.getAction() == MotionEvent.ACTION_UP){
					fragment.mCircleProgress.stop();
					// stop only after a long press
					if (System.currentTimeMillis() - lastTouchTime > 2000) {
						fragment.stopEmergency();
						return true;
					}
				}
				// A gesture the system or a parent takes over only resets the ring.
				else if (event.getAction() == MotionEvent.ACTION_CANCEL){
					fragment.mCircleProgress.stop();
				}
				return false;
			}
		});

		// Initial indicator from the network manager; NetworkEvent updates it after that.
		setConnectionStatus(AppServices.getNetworkManager().isConnected());
		EventBus.getDefault().post(
				new AppEvent<Void>(EventCommand.ISSUE_EMERGENCY_NOTIFICATION));

		// request location
		EventBus.getDefault().post(
				new AppEvent<Void>(EventCommand.CREATE_LOCATION_REQUEST));

		/* Set device image */
		mDeviceName = AppServices.getBleDeviceManager()
				.getDevice(mDeviceMacAddress).deviceName;
		// A device name containing "Safety" selects the companion image; a null name or any other
		// name gets the whistle image.
		if (mDeviceName != null && mDeviceName.contains("Safety"))
			aq.id(R.id.img_wiso).getImageView()
					.setImageResource(R.drawable.img_alarm_companion);
		else
			aq.id(R.id.img_wiso).getImageView()
					.setImageResource(R.drawable.img_alarm_whistle);

		/* Set signal image */
		aq.id(R.id.emergency_signal).visibility(View.VISIBLE);
		// The cast expects the layout's drawable to be an AnimationDrawable; onResume starts it
		// and onPause stops it, so it must be set here before either runs.
		mAnimSignal = (AnimationDrawable) aq.id(R.id.emergency_signal)
				.getImageView().getDrawable();

		mCircleProgress = (CircularCountdown)rootView.findViewById(R.id.click_progress_view);
		mCircleProgress.setRadius(100.0f);
		// The same 2000 ms as the touch listener's threshold, so the ring fills just as a release
		// becomes long enough to stop.
		mCircleProgress.setMaxTime(2000);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the register call in onCreateView, so bus events no longer update views that
		// have been torn down.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers onEventMainThread handlers on the UI thread, so these view updates run
	 * there; only UPDATE_EMERGENCY_DISPLAY_STATUS is acted on.
	 */
	public void onEventMainThread(AppEvent event) {
		if (event.command.equals(EventCommand.UPDATE_EMERGENCY_DISPLAY_STATUS)) {
			switch (event.statusType) {
			case 1: // location status
				setLocationStatus(isLocationServiceEnabled());
				break;
			case 2: // recorder status
				setRecordStatus(event.record_status);
				// Stored so onSaveInstanceState can carry the recorder status across recreation.
				mRecordStatus = event.record_status;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Acts only after stopEmergency, for a "free" plan with at most 3 messages left: a count of 0
	 * shows the zero-count string, while 2 fills 2 into the formatted string; the dialog is built
	 * once and reused.
	 */
	public void onEventMainThread(RetrieveIapFromEvent event) {
		if (isStop) {
			if (event.type != null && event.type.equals("free") && event.free_count <= 3) {
				String smsMessage = event.free_count == 0 ? getResources().getString(R.string.str_profile_sms_service_zero) :
					String.format(getResources().getString(R.string.str_profile_sms_service_2), event.free_count);
				if (mSmsCountDialog == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
					builder.setMessage(smsMessage).setNeutralButton(R.string.str_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {

								}
							});

					mSmsCountDialog = builder.create();
				}
				// A reused dialog takes the latest count.
				mSmsCountDialog.setMessage(smsMessage);
				mSmsCountDialog.show();
			}
		}
	}

	public void onEventMainThread(CheckSendFromEvent event) {
		// Any other result leaves the stored counts and their text unchanged.
		if (event.result.equals("success")) {
			mailSuccess = event.emailResult.success_count;
			mailFail = event.emailResult.fail_count;
			smsSuccess = event.smsResult.success_count;
			smsFail = event.smsResult.fail_count;
			aq.id(R.id.text_email_success).text(
					String.valueOf(event.emailResult.success_count));
			aq.id(R.id.text_email_fail).text(
					String.valueOf(event.emailResult.fail_count));
			aq.id(R.id.text_sms_success).text(
					String.valueOf(event.smsResult.success_count));
			aq.id(R.id.text_sms_fail).text(
					String.valueOf(event.smsResult.fail_count));
		}
	}

	/**
	 * ************************* show connection status *******************************
	 */
	private void setConnectionStatus(boolean isConnected) {
		// Swaps the connection button icon and its label together.
		if (isConnected) {
			aq.id(R.id.button_connection).image(
					R.drawable.selector_emergency_connect_on_btn);
			aq.id(R.id.text_connection).text(R.string.str_connection);
		} else {
			aq.id(R.id.button_connection).image(
					R.drawable.selector_emergency_connect_off_btn);
			aq.id(R.id.text_connection).text(R.string.str_disconnect);
		}
	}

	private void setLocationStatus(boolean isConnected) {
		if (isConnected) {
			aq.id(R.id.button_location).image(
					R.drawable.selector_emergency_location_on_btn);
			aq.id(R.id.text_location).text(R.string.str_location);
		} else {
			aq.id(R.id.button_location).image(
					R.drawable.selector_emergency_location_off_btn);
			aq.id(R.id.text_location).text(R.string.str_no_location);
		}
	}

	private void setRecordStatus(int status) {
		switch (status) {
		case RECORD_STATUS_RECORDING:
			aq.id(R.id.text_record_status).text(
					R.string.str_record_status_recording);
			break;
		case RECORD_STATUS_RECORDED:
			aq.id(R.id.text_record_status).text(
					R.string.str_record_status_recorded);
			break;
		case RECORD_STATUS_RECORD_FAIL:
			aq.id(R.id.text_record_status).text(
					R.string.str_record_status_fail);
			break;
		}
	}

	/**
	 * True when the GPS or network provider is enabled; on API 23 and above the fine location
	 * permission must also be granted, and a provider whose check throws counts as disabled.
	 */
	public boolean isLocationServiceEnabled() {
		boolean
		// flag maintain GPS Status
		isGPSEnabled = false,
		network_enabled = false;
		LocationManager locationManager = null;
		if (locationManager == null)
			locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);

		// getting GPS status
		try {
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (Build.VERSION.SDK_INT >= 23) {
			return (getActivity().checkSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					(isGPSEnabled || network_enabled));
		} else {
			return (isGPSEnabled || network_enabled);
		}
	}

	public void onEventMainThread(NetworkEvent event) {

		// Any action other than "network_connect" shows the disconnected state.
		setConnectionStatus(event.action.equals("network_connect"));

	}

	public void onClickLocationSetting(View view) {
		Intent myIntent = new Intent();
		myIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		this.startActivityForResult(myIntent, REQUEST_CODE_LOCATION_SETTING);
	}

	public void onClickNetworkSetting(View view) {
		Intent myIntent = new Intent(Intent.ACTION_MAIN);

		// Opens the data usage screen of the system Settings app by its explicit class name rather
		// than by a public settings action.
		myIntent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.Settings$DataUsageSummaryActivity"));
		this.startActivityForResult(myIntent, REQUEST_CODE_NETWORK_SETTING);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reading here updates the indicator after the user returns from the location settings
		// screen.
		setLocationStatus(isLocationServiceEnabled());
		mAnimSignal.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		WaitingDialog.dismiss();
		mAnimSignal.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVE_START_TIME, mStartTime);
		outState.putInt(SAVE_MAIL_SUCCESS, mailSuccess);
		outState.putInt(SAVE_MAIL_FAIL, mailFail);
		outState.putInt(SAVE_SMS_SUCCESS, smsSuccess);
		outState.putInt(SAVE_SMS_FAIL, smsFail);
		outState.putInt(SAVE_RECORD_STATUS, mRecordStatus);
		outState.putString(SAVE_DEVICE_MAC, mDeviceMacAddress);
	}

	public void setDeviceMacAddress(String address) {
		mDeviceMacAddress = address;
	}

	public void setStartTime(String time) {
		mStartTime = time;
	}

	/**
	 * isStop is set first so the dismiss listener and the RetrieveIapFromEvent handler both see
	 * the stopped state; on dismissal, POP_TO_MAIN, RELOAD_HISTORY and POP_TO_HISTORY are posted
	 * in that order.
	 */
	public void stopEmergency() {
		isStop = true;
		WaitingDialog.show(getActivity(), new DialogInterface.OnDismissListener() {
			final EmergencyFragment fragment = EmergencyFragment.this;
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (fragment.isStop) {
					AppEvent event = new AppEvent(EventCommand.POP_TO_MAIN);
					EventBus.getDefault().post(event);
					// reload history
					EventBus.getDefault().post(new AppEvent<Void>(EventCommand.RELOAD_HISTORY));
					EventBus.getDefault().post(new AppEvent<Void>(EventCommand.POP_TO_HISTORY));
				}
			}
		});

		EventBus.getDefault().post(new AppEvent<Void>(EventCommand.CANCEL_EMERGENCY_NOTIFICATION));

		AppServices.getStateManager().stopAllEmergencyState();
		// The SMS subscription request is sent only while the network manager reports a
		// connection.
		if (AppServices.getNetworkManager().isConnected())
			AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
	}
}
