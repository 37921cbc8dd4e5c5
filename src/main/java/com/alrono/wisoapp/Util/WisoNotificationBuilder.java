/*
 * Builds and posts the app's Android notifications, each kind under a fixed id, so posting a kind
 * again replaces its earlier notice and cancelNotification(id) removes it. Each issue method fills
 * a NotificationCompat builder and attaches a PendingIntent that reopens MainActivity, mostly with
 * an action string naming the popup to show. It then hands the result to the NotificationManager
 * fetched once in the constructor. getWisoNotification only builds and returns a notice. The three
 * firmware methods share id 1007 and so replace one another.
 */
package com.alrono.wisoapp.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppServices;

public class WisoNotificationBuilder {

    private Context context =null;
    private NotificationManager notificationManager = null;

    /**
     * The manager is looked up once here and every later notify and cancel goes through it; a null
     * context throws at this point.
     */
    public WisoNotificationBuilder(Context context){
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shared path for the SMS notices: the title is the app name, sound, vibration and lights all
     * fire, and a tap reopens MainActivity with the given action. Request code 0 with
     * FLAG_UPDATE_CURRENT means intents that differ only in extras share one PendingIntent, whose
     * extras are overwritten by the latest call.
     */
    private void showNotification(String title, String content, int id,String action){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name))
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(action);
        // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of stacking
        // a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(id, mBuilder.build());
    }
    /**
     * Besides a tap on an auto-cancel notice, this is the way to clear the ongoing ones posted
     * under 1005, 1006 and 1007, since the user cannot swipe those away.
     */
    public void cancelNotification(int id){notificationManager.cancel(id);}
    /**
     * Builds but does not post a minimum-priority notice; the caller decides how it is shown.
     */
    public Notification getWisoNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(context.getString(R.string.str_notification_title));
        // Tapping the notification opens the app.
        Intent pendingIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Request code 2002 keeps this PendingIntent apart from the code-0 ones below. With no
        // flags, an existing matching one is reused unchanged.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,2002,pendingIntent,0);
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    /**
     * Low-battery notice under id 1002: arg0 fills the format placeholder of str_low_battery, and
     * a tap opens the device-list popup.
     */
    public void issueBatteryNotification(String arg0){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_battery_low_icon)
                .setContentTitle(context.getString(R.string.str_app_name) + "(" + context.getResources().getString(R.string.str_notification_content_text_low_battery) + ")")
                .setContentText(String.format(context.getResources().getString(R.string.str_low_battery), arg0))
                .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1002, mBuilder.build());
    }

    /**
     * Connection-timing notice under id 1008, with the two values on separate lines in expanded
     * style; it is not ongoing and clears on tap. Its intent has no action, so it shares one
     * PendingIntent with the persistent and emergency notices.
     */
    public void issueConnectionTime(String connect, String discover) {

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

        notification.setSmallIcon(R.drawable.img_notification_app_icon)
                .setTicker("Wiso")
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("WisoQC")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Connect  : " + connect + "\nDiscover : " + discover))
                .build();

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setOngoing(false);
        notification.setContentIntent(pendingIntent);

        notificationManager.notify(1008, notification.build());
    }

    /**
     * Emergency notice under id 1005, with sound, vibration and lights. It is ongoing and has no
     * auto-cancel, so it stays until cancelNotification(1005). The message is filled with what
     * DateKeyUtils.parseDateShortDay returns for AppServices.getISOtime().
     */
    public void issueEmergencyNotification(){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name)+ "(" + context.getResources().getString(R.string.str_notification_title_emergency) + ")")
                .setContentText(String.format(context.getResources().getString(R.string.str_notification_title_emergency_smg), DateKeyUtils.parseDateShortDay(AppServices.getISOtime())))
                        .setDefaults(Notification.DEFAULT_ALL);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1005, mBuilder.build());
    }

    /**
     * Posts the firmware-update result under id 1007, replacing any in-progress or
     * update-available notice there. It clears on tap and uses lights only.
     */
    public void issueEndUpdateFirmware(String text_notify){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setAutoCancel(true)
                .setContentText(text_notify)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_ENDED_UPDATE_FIRMWARE");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context,
                        0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setOngoing(false);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1007, mBuilder.build());


    }
    /**
     * Update-available notice, also under id 1007. The device MAC and firmware revision travel as
     * extras for MainActivity. Extras do not tell PendingIntents apart and FLAG_UPDATE_CURRENT is
     * set, so a second call for another device overwrites the first call's extras. Being ongoing,
     * it cannot be swiped away, but auto-cancel removes it on tap.
     */
    public void issueNeedUpdateFirmware(String content_text, String device_mac, String firmware_revision){

        Bundle b = new Bundle();
        b.putString("device_mac",device_mac);
        b.putString("firmware_revision",firmware_revision);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setAutoCancel(true)
                .setContentText(String.format(context.getResources().getString(R.string.str_oad_dialog_msg_has_new_fw),content_text))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtras(b);
        resultIntent.setAction("com.alrono.wiso.background.notification.NOTIFICATION_POPUP_NEED_UPDATE_FIRMWARE");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context,
                        0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1007, mBuilder.build());
    }

    /**
     * No-Bluetooth notice under id 1006. The battery and updating-firmware notices use the same
     * action, so those three share one PendingIntent.
     */
    public void issueNoBluetoothNotification(){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_app_name))
                .setContentText(context.getResources().getString(R.string.str_notification_no_bluetooth_des))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1006, mBuilder.build());

    }


    /**
     * Minimum-priority notice under id 1001 with a title and text from the caller and lights only;
     * posting again replaces the text in place.
     */
    public void issuePersistentNotification(String title, String content, boolean isUpdate){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(title)
                .setContentText(content)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1001, mBuilder.build());
    }

    /**
     * Zero uses str_profile_sms_service_zero. Any other count, negatives included, is formatted
     * into str_profile_sms_service_2, e.g. 5 becomes "5". Both go to id 1003 and open the
     * user-profile popup.
     */
    public void issueSmsLeftNotification(int sms_left){
        if(sms_left==0){
            showNotification("",context.getResources().getString(R.string.str_profile_sms_service_zero),1003, "com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
        }else{
            showNotification("",String.format(context.getResources().getString(R.string.str_profile_sms_service_2), String.valueOf(sms_left)), 1003, "com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
        }
    }
    /**
     * Posts under id 1004 through showNotification, and a tap opens the user-profile popup.
     */
    public void issueSmsServiceExpiredNotification(){
        showNotification("","",1004,"com.alrono.wiso.background.notification.POPUP_USER_PROFILE");
    }
    /**
     * In-progress notice under id 1007 with device_fw formatted into str_oad_message. It is
     * ongoing without auto-cancel, so it stays until another 1007 notice replaces it or
     * cancelNotification(1007) removes it.
     */
    public void issueUpdatingFirmware(String device_fw){
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setSmallIcon(R.drawable.img_notification_app_icon)
                .setContentTitle(context.getString(R.string.str_oad_title))
                .setContentText(String.format(context.getResources().getString(R.string.str_oad_message), device_fw))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction("com.alrono.wiso.background.notification.POPUP_DEVICE_LIST");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(resultPendingIntent);

        notificationManager.notify(1007, mBuilder.build());
    }

}
