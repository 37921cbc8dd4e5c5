/*
 * Shows two app-wide dialogs held in static fields: a waiting dialog and a text dialog, each
 * reused across calls until it is dismissed. Each show call first cancels that dialog's pending
 * timeout. When the new timeout is positive, it then posts a task on the shared Handler that calls
 * the matching dismiss method. Because the state is static, a dialog built with one activity's
 * context stays bound to that activity until it is dismissed and rebuilt.
 */
package com.alrono.wisoapp.view.Other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.alrono.cn.wiso.R;

public class WaitingDialog {
    private static Dialog dialog;
    private static Dialog textDialog;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses
     * WaitingDialog.
     */
    private static Handler handler = new Handler();
    private static Runnable dismissTask;
    /**
     * The text dialog's own timeout, kept apart so dismiss() cannot cancel it.
     */
    private static Runnable dismissTextTask;

    private static Runnable createDismissWaitingTextTask()
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                dismissWaitingText();
            }
        };
        return run;
    }

    private static void scheduleDismiss(int timeout) {
        // A timeout pending from an earlier show is cancelled, so it cannot close this dialog early.
        handler.removeCallbacks(dismissTask);
        if (timeout > 0) {
            dismissTask = createDismissTask();
            handler.postDelayed(dismissTask, timeout);
        }
    }

    private static Runnable createDismissTask()
    {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };
        return run;
    }

    private static void scheduleDismissWaitingText(int timeout) {
        handler.removeCallbacks(dismissTextTask);
        if (timeout > 0) {
            dismissTextTask = createDismissWaitingTextTask();
            handler.postDelayed(dismissTextTask, timeout);
        }
    }

    /**
     * Also drops the pending timeout so it cannot fire later. The text dialog and its own timeout
     * are left untouched.
     */
    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        handler.removeCallbacks(dismissTask);
        dismissTask = null;
    }

    public static void dismissWaitingText(){
        if (textDialog != null){
            textDialog.dismiss();
            textDialog = null;
        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, DialogInterface.OnDismissListener listener) {
        // The default timeout is 5000 ms, so the waiting dialog closes itself after five seconds.
        show(context, listener, 5000);
    }

    public static void show(Context context, DialogInterface.OnDismissListener listener, int timeout) {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException. No dialog is shown while the activity is finishing.
        if ((context != null) && (!((Activity) context).isFinishing()) ) {
            // An existing dialog is reused with the context it was built with. A null listener
            // leaves any listener set by an earlier call in place.
            if (dialog == null) {
                dialog = new Dialog(context, R.style.WaitingDialog);
                dialog.setContentView(R.layout.waiting_view);
            }
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            // A timeout of zero or less means the dialog stays until dismiss() is called.
            scheduleDismiss(timeout);
            dialog.show();
        }
    }

    public static void showTextView(Context context, DialogInterface.OnDismissListener listener, int timeout){
        if ((context != null) && (!((Activity) context).isFinishing())){
            if (textDialog == null){
                textDialog = new Dialog(context, R.style.TextDialog);
                textDialog.setContentView(R.layout.waiting_text);
            }
            if (listener != null){
                textDialog.setOnDismissListener(listener);
            }
            scheduleDismissWaitingText(timeout);
            textDialog.show();
        }
    }

}
