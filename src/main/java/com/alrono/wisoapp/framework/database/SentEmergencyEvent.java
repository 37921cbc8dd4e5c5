/*
 * An ActiveAndroid table of emergency events, each row holding the ids and map link from the
 * server's answer along with the event's device, trigger, time and group.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * An emergency event the server accepted, with the ids it answered.
 */
@Table(name = "SentEmergencyEvents")
public class SentEmergencyEvent extends Model {

    @Column(name = "message")
    public String message;

    @Column(name = "result")
    public String result;

    @Column(name = "emergency_id")
    public long emergencyId;

    @Column(name = "email_id")
    public long emailId;

    @Column(name = "sms_id")
    public long smsId;

    @Column(name = "map_url")
    public String mapUrl;

    /**
     * These Java field names differ from their column names: state is event_state and trigger is
     * trigger_from, so queries must use the column names.
     */
    @Column(name = "event_state")
    public String state;

    @Column(name = "device_mac")
    public String deviceMac;

    @Column(name = "trigger_from")
    public String trigger;

    @Column(name = "client_time")
    public String clientTime;

    @Column(name = "group_id")
    public String groupId;
}
