/*
 * Schedules and cancels AlarmManager alarms that start WisoService with a given action. Each
 * method builds the same kind of PendingIntent from the action and the request code, and the
 * system treats two such intents as one when both values match. So cancelAlarm with the same pair
 * cancels an alarm set by any of the three setters. The setters differ in clock, exactness and
 * repetition, and every delay is in milliseconds.
 */
package com.alrono.wisoapp.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppServices;

public class AlarmScheduler {
    /**
     * FLAG_UPDATE_CURRENT returns the existing matching PendingIntent when there is one, and
     * cancel removes every alarm whose intent matches it, whatever its type.
     */
    public static void cancelAlarm(String action, int requestCode) {
        AlarmManager alarmMgr = (AlarmManager) AppServices.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AppServices.getContext(), WisoService.class);
        intent.setAction(action);
        PendingIntent alarmIntent = PendingIntent.getService(AppServices.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(alarmIntent);
    }
    public static void setAlarm(String action, int requestCode, long interval) {
        AlarmManager alarmMgr = (AlarmManager) AppServices.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AppServices.getContext(), WisoService.class);
        intent.setAction(action);
        // FLAG_CANCEL_CURRENT voids any earlier PendingIntent for this action and request code
        // before making a new one, so an alarm still holding the old one no longer starts the
        // service.
        PendingIntent alarmIntent = PendingIntent.getService(AppServices.getContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Fires once at an exact time on the elapsed-realtime clock and wakes the device; for
        // example, an interval of 60000 set at an uptime of 5000 ms fires at 65000 ms.
        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, alarmIntent);
    }
    public static void setReconnectAlarm(String action, int requestCode, int interval) {
        AlarmManager alarmMgr = (AlarmManager) AppServices.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AppServices.getContext(), WisoService.class);
        intent.setAction(action);
        PendingIntent alarmIntent = PendingIntent.getService(AppServices.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses wall-clock time and the inexact set call, so the system may deliver it later than
        // now plus interval; the int parameter caps the delay at about 24.8 days.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, alarmIntent);
    }
    public static void setRepeatAlarm(String action, int requestCode, long interval) {
        AlarmManager alarmMgr = (AlarmManager) AppServices.getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(AppServices.getContext(), WisoService.class);
        intent.setAction(action);
        PendingIntent alarmIntent = PendingIntent.getService(AppServices.getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires first at once, then about every interval ms, since setRepeating is inexact on
        // newer platforms; ELAPSED_REALTIME does not wake the device, so deliveries due during
        // sleep wait until it wakes.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), interval, alarmIntent);
    }
}
