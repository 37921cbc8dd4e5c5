/*
 * Moves a device between stand-by and emergency, creating an EmergencyState when an emergency
 * starts and stopping it when the emergency ends. callEmergency is the entry point. In stand-by it
 * switches to emergency. While already in emergency, it either resends the SMS/email for a device
 * trigger or, after a reboot, posts an EmergencyFragment to the EventBus. restartEmergency stores
 * the saved emergency id, group id and end-message flag before that call, so that setState resumes
 * the earlier emergency instead of starting a fresh one. State changes run under one monitor, and
 * the SMS, email and call events are held here for other code to read or copy.
 */
package com.alrono.wisoapp.framework.state;

import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.view.Other.EmergencyFragment;

import de.greenrobot.event.EventBus;

public class EmergencyController {
    private EmergencyState eState;
    public StateManager manager;
    private SmsEvent smsEvent;
    private EmailEvent emailEvent;
    private CallEvent callEvent;
    public String trigger, deviceName, deviceMac, activatedTime, deviceType;
    private String mGroup_id;
    private boolean mSendEndMessage;

    public long emergencyId;

    /**
     * Used only as the monitor for state changes; Java monitors are reentrant, so callEmergency
     * and stopEmergencyState can call setState while already holding it.
     */
    private int[] lock = {0};
    private AgentState agentState;

    public EmergencyController(AgentState s) {
        agentState = s;
    }

    /**
     * Entering stand-by clears the emergency id and group id, so the next emergency takes the
     * fresh onCreate path rather than the resume path.
     */
    private void setState(AgentState state) {
        synchronized (lock) {
            agentState = state;
            switch (agentState) {
                case STATE_STAND_BY:
                    emergencyId = 0;
                    mGroup_id=null;
                    break;
                case STATE_EMERGENCY:
                    eState = new EmergencyState(this, trigger);
                    // A stored id or group id means an earlier emergency is being resumed
                    if (emergencyId == 0 && mGroup_id==null)
                        eState.onCreate();
                    else
                        eState.onCreate(emergencyId, "update",mGroup_id,mSendEndMessage);

                    break;
            }
        }
    }

    /**
     * With CALL_FROM_DEVICE while already in emergency, the SMS/email event is sent again with the
     * new trigger; in that state any sourceCall other than the two constants does nothing.
     */
    public void callEmergency(String trigger, int sourceCall) {
        synchronized (lock) {
            this.trigger = trigger;
            if (agentState == AgentState.STATE_EMERGENCY) {
                switch (sourceCall) {
                    case CALL_FROM_DEVICE:
                        eState.sendSmsEmailEvent(trigger, 1);
                        break;
                    case CALL_FROM_REBOOT:
                        if (mGroup_id!=null) {
                            EmergencyFragment fragment = new EmergencyFragment();
                            // The group id is parsed as the emergency start time in the pattern
                            // yyyy-MM-dd hh:mm a, so the restored fragment shows when the
                            // emergency began.
                            fragment.setStartTime(DateKeyUtils.parseDateShort(mGroup_id, "yyyy-MM-dd hh:mm a"));
                            fragment.setDeviceMacAddress(deviceMac);
                            AppEvent<EmergencyFragment> testEvent = new AppEvent<>(EventCommand.ADD_FRAGMENT, fragment,
                                    EmergencyFragment.class.getSimpleName());
                            EventBus.getDefault().post(testEvent);
                        }
                        break;
                }
            } else {
                setState(AgentState.STATE_EMERGENCY);
            }
        }
    }

    /**
     * These fields must be set before callEmergency runs: from stand-by, setState sees a non-zero
     * id or a non-null group id and resumes with them instead of creating a new emergency.
     */
    public void restartEmergency(long emergencyId, String trigger,String group_id, boolean isSMS_Email_notSend) {
        this.emergencyId=emergencyId;
        mGroup_id=group_id;
        mSendEndMessage =isSMS_Email_notSend;
        callEmergency(trigger, CALL_FROM_REBOOT);
    }


    public AgentState getState() {
        synchronized (lock) {
            return this.agentState;
        }
    }  public CallEvent getCallEvent() {
        return callEvent;
    }

    public void setCallEvent(CallEvent callEvent) {
        this.callEvent = callEvent;
    }

    /**
     * Returns a new CallEvent built from the stored one through its constructor, leaving the held
     * reference in place.
     */
    public CallEvent getCloneCallEvent() {
        return new CallEvent(callEvent);
    }

    public EmailEvent getEmailEvent() {
        return emailEvent;
    }

    public void setEmailEvent(EmailEvent emailEvent) {
        this.emailEvent = emailEvent;
    }

    public EmailEvent getCloneEmailEvent() {
        return new EmailEvent(emailEvent);
    }


    public SmsEvent getSmsEvent() {
        return smsEvent;
    }

    public void setSmsEvent(SmsEvent smsEvent) {
        this.smsEvent = smsEvent;
    }

    public SmsEvent getCloneSmsEvent() {
        return new SmsEvent(smsEvent);
    }

    public static final int CALL_FROM_DEVICE = 0;
    public static final int CALL_FROM_REBOOT = 1;
    public static final String DEVICE_TRIGGER = "trigger";
    public static final String DEVICE_TRIGGER_BUTTON = "button";
    public static final String DEVICE_TRIGGER_WHISTLE = "whistle";

    /**
     * Switching to stand-by first clears the id and group id; then the EmergencyState is stopped
     * and dropped, and an end command is written to the device at deviceMac.
     */
    public void stopEmergencyState() {
        synchronized (lock) {
            setState(AgentState.STATE_STAND_BY);
            if (eState != null) {
                eState.stopState();
                eState = null;
            }
            AppServices.getBleDeviceManager().writeEndToDevice(this.deviceMac);
        }
    }
}
