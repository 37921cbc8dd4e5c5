/*
 * Opens a chooser of mail apps, preloaded with a recipient, subject and body from string
 * resources, when the email-provider dialog's button is pressed. A missing handler is caught and
 * logged, so the click cannot crash the activity.
 */
package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.alrono.cn.wiso.R;

class SendEmailListener implements DialogInterface.OnClickListener {
    final NavigationController outer;

    private final Activity activity;
    SendEmailListener(NavigationController outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent emailSelectorIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the choices to apps that handle email.
        emailSelectorIntent.setType("message/rfc822");
        emailSelectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getResources()
                .getString(R.string.str_wiso_provider_email)});
        emailSelectorIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources()
                .getString(R.string.str_no_support_oauth_service_mail_subject));
        emailSelectorIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources()
                .getString(R.string.str_no_support_oauth_service_mail_message));
        try {
            // The chooser reuses the subject string as its title.
            activity.startActivity(Intent.createChooser(emailSelectorIntent, activity.getResources()
                    .getString(R.string.str_no_support_oauth_service_mail_subject)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
