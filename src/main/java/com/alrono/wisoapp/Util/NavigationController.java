/*
 * Turns AppEvents received from the EventBus into fragment transactions, dialogs and a start-up
 * login check for one activity. The activity is held weakly, and each handler returns early once
 * it is gone, while the FragmentManager is bound once in the constructor. FRAMEWORK_INIT_FINNISH
 * runs checkLoginState once per initialized cycle; it reads stored credentials and either enters
 * the main fragment or adds a login fragment by calling onEventMainThread directly. Transactions
 * use commitAllowingStateLoss, so they run even after the activity state has been saved. onDestroy
 * clears every field, so it belongs after onPause has unregistered the controller.
 */
package com.alrono.wisoapp.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.view.Login.LoginCHFragment;
import com.alrono.wisoapp.view.Login.LoginFragment;
import com.alrono.wisoapp.view.Other.WaitingDialog;
import com.alrono.wisoapp.view.Other.WisoMainFragment;
import com.alrono.wisoapp.framework.AppServices;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Routes AppEvents to fragment transactions and dialogs for one Activity. It receives events only
 * between onResume and onPause, which MainActivity calls from its onStart and onStop.
 */
public class NavigationController {
    /**
     * Bound in the constructor and shared with LoginFragmentReplacer and PopBackListener, which
     * reach it through their outer reference.
     */
    FragmentManager fragmentManager;

    /**
     * Held weakly so the controller does not keep a destroyed activity alive; each method that
     * needs the activity fetches it and returns when it has been collected.
     */
    private WeakReference<Activity> activityRef;
    private int[] counter = new int[]{0};
    /**
     * Holds only the most recently shown progress dialog. DismissProgressRunnable reads it when it
     * runs, so after a second showProgress call the earlier timeout closes the newer dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Created on the thread that builds the controller, so the delayed dismissals run on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Set by the first FRAMEWORK_INIT_FINNISH and cleared by POP_BACK_TO_LOGIN, so the login check
     * runs once per cycle; volatile makes the current value visible to other threads.
     */
    public volatile boolean initialized;
    /**
     * Tracks only the no-connection dialog, which lets showNoConnectionDialog avoid showing a
     * second copy and lets onDestroy close it.
     */
    private AlertDialog alertDialog;

    public NavigationController(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        bindFragmentManager(activity);
    }

    private void checkLoginState() {
        Activity activity = activityRef.get();
        if(activity == null)
            return;
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("wiso", Context.MODE_PRIVATE);
        // EncryptedPrefs returns "" rather than null when an entry is missing or cannot be
        // decrypted, so the length checks below cannot throw.
        String user_id = EncryptedPrefs.getEncryptedString(prefs, "user_id", "encryption_user_id");
        String user_name = EncryptedPrefs.getEncryptedString(prefs, "user_name", "encryption_user_name");
        String check = EncryptedPrefs.getEncryptedString(prefs, "check", "encryption_user_check");
        String securityToken = EncryptedPrefs.getEncryptedString(prefs, "security_token", "encryption_security_token");
        // The branch depends only on user_id and security_token being non-empty.
        if(user_id.length() > 0 && securityToken.length() > 0) {
            EventBus.getDefault().post(new AppEvent<>(EventCommand.PUT_WISO_TO_FOREGROUND));
            // PUT_WISO_TO_FOREGROUND goes out to other subscribers, while the main fragment is
            // entered at once by a direct call; the monitor is reentrant, so calling from inside
            // the synchronized FRAMEWORK_INIT_FINNISH case does not block.
            onEventMainThread(new AppEvent(EventCommand.ENTER_MAIN_FRAGMENT));
        }
        else{
            if ("china".equals("china")) {
                // A login fragment is added only when none is tagged yet, so a repeated check does
                // not stack a second login screen; ADD_FRAGMENT then adds it without a back stack
                // entry.
                Fragment loginFragment = activity.getFragmentManager().findFragmentByTag(LoginCHFragment.class.getSimpleName());
                if(loginFragment == null) {
                    onEventMainThread(new AppEvent(EventCommand.ADD_FRAGMENT, new LoginCHFragment(), LoginCHFragment.class.getSimpleName()));}
            }
            else {
                Fragment loginFragment = activity.getFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName());
                if(loginFragment == null) {
                    onEventMainThread(new AppEvent(EventCommand.ADD_FRAGMENT, new LoginFragment(), LoginFragment.class.getSimpleName()));
                }
            }
        }
    }
    private void bindFragmentManager(Activity activity) {
        fragmentManager = activity.getFragmentManager();
    }
    private void addFragment(Fragment nextFragment, String className) {
        // Adds on top of whatever is already in main_container and records a back stack entry, so
        // back or POP_TO_MAIN removes it again.
        fragmentManager.beginTransaction().add(R.id.main_container, nextFragment, className).addToBackStack("").commitAllowingStateLoss();
    }

    private void showNoConnectionDialog(DialogInterface.OnClickListener listener) {
        Activity activity = activityRef.get();
        if(activity == null)
            return;
        // At most one no-connection dialog is visible at a time; a request that arrives while one
        // is showing is dropped, including its listener.
        if (alertDialog != null && alertDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the user must press a button: the positive one opens Wi-Fi settings,
        // and the negative one runs the caller's listener, or a no-op listener when none is given.
        builder.setMessage(R.string.str_idle_internet_err_msg).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.str_setting), new OpenWifiSettingsListener(this, activity))
                .setNegativeButton(activity.getResources().getString(R.string.str_ok), listener != null ? listener : new NoOpClickListener(this));
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void showMessageDialog(DialogInterface.OnClickListener listener, String message, String buttonTitle) {
        Activity activity = activityRef.get();
        if(activity == null)
            return;
        // Each call builds and shows a new dialog that is not kept in a field, unlike the
        // no-connection dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setNeutralButton(buttonTitle, listener);
        builder.show();
    }

    private void showProgress(String title, long timeout) {
        Activity activity = activityRef.get();
        if(activity == null)
            return;
        progressDialog = ProgressDialog.show(activity, null, title);
        // The timeout is in milliseconds, so DIALOG_SCAN_BLE_DEVICE's 2000 closes the dialog two
        // seconds later; onDestroy removes the pending callback and dismisses the dialog itself.
        handler.postDelayed(new DismissProgressRunnable(this), timeout);
    }

    final boolean isMainActivityAlive() {
        // Delegates to a static check on MainActivity, so the result reflects that activity rather
        // than the one in activityRef.
        return MainActivity.isActivityAlive();
    }

    /**
     * Pairs with onResume so events are delivered only while the Activity is started.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
    }

    public void onDestroy() {
        // Pending dismissals would find progressDialog cleared below. Open dialogs are closed
        // first, since their windows belong to the activity.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) progressDialog.dismiss();
        if (alertDialog != null) alertDialog.dismiss();
        // After these assignments onEventMainThread and the helpers can no longer run, so by this
        // point the controller must already be unregistered.
        activityRef = null;
        fragmentManager = null;
        counter = null;
        progressDialog = null;
        handler = null;
        alertDialog = null;
    }

    public void onResume() {
        // Registering makes the bus deliver AppEvents to onEventMainThread on the main thread, as
        // that method name selects in this EventBus library.
        EventBus.getDefault().register(this);
    }

    /**
     * Synchronized, so events are handled one at a time, even when checkLoginState or
     * PopBackListener call this method directly.
     */
    public synchronized void onEventMainThread(AppEvent event) {
        Activity activity = activityRef.get();
        if(activity == null)
            return;
        switch (event.command) {
            case ADD_FRAGMENT:
                Fragment oldFragment = fragmentManager.findFragmentByTag(event.className);
                // Adds with a back stack entry when the tagged fragment is already attached or the
                // tag names a screen other than the two login fragments. In that case a missing
                // fragment is taken from the event, a detached one is re-added and an attached one
                // is left as it is. For example, a LoginCHFragment event with nothing tagged yet
                // fails both tests and reaches the else branch.
                if((oldFragment != null && oldFragment.isAdded()) || (!event.className.equals(LoginFragment.class.getSimpleName()) && !event.className.equals(LoginCHFragment.class.getSimpleName()))) {
                    if(oldFragment == null){
                        addFragment((Fragment) event.nextFragment, event.className);
                    }
                    else {
                        if(!oldFragment.isAdded())
                            addFragment(oldFragment, event.className);
                    }
                }
                else {
                    // Login screens are added without a back stack entry
                    fragmentManager.beginTransaction().add(R.id.main_container, (Fragment) event.nextFragment, event.className).commitAllowingStateLoss();
                }
                break;


            case POP_TO_MAIN:
                // A null name with the inclusive flag pops every back stack entry; fragments
                // committed without an entry, such as login screens and the main fragment, stay.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;

            case POP_BACK_TO_LOGIN:
                // Clearing the flag lets the next FRAMEWORK_INIT_FINNISH run checkLoginState
                // again.
                initialized = false;
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // popBackStack only schedules the pops; the login screen is added one second later
                // on a new Handler rather than the field, so onDestroy's
                // removeCallbacksAndMessages does not cancel it.
                new Handler().postDelayed(new LoginFragmentReplacer(this), 1000);
                break;

            case REMOVE_FRAGMENT:
                fragmentManager.beginTransaction().remove((Fragment) event.nextFragment).commitAllowingStateLoss();
                break;

            case DIALOG_NO_CONNECTION:
                showNoConnectionDialog(event.listener);
                break;

            case DIALOG_LOGIN_FAIL:
            case DIALOG_LOGIN_NO_CONNECTION:
            case POP_LOW_BATTERY_DIALOG:
                showMessageDialog(event.listener, event.description, event.buttonText);
                break;

            case DIALOG_COMMON_ERROR:
                // A missing or empty button text falls back to the OK string resource.
                if(event.buttonText == null || event.buttonText.length() <= 0) {
                    showMessageDialog(event.listener, event.description, activity.getResources()
                            .getString(R.string.str_ok));
                }
                else
                    showMessageDialog( event.listener, event.description,  event.buttonText);
                break;

            case DIALOG_EMAIL_PROVIDER:
                // The button opens a mail chooser through SendEmailListener, with recipient,
                // subject and body taken from string resources.
                showMessageDialog(new SendEmailListener(this, activity), activity.getApplicationContext().getResources()
                        .getString(R.string.str_no_support_oauth_service_mail_message), activity.getApplicationContext().getResources().getString(R.string.str_next));
                break;

            case SHOW_WAIT_VIEW:
                WaitingDialog.show(activity);
                break;

            case DIALOG_SCAN_BLE_DEVICE:
                showProgress(activity.getResources().getString(R.string.str_setup_wizard_scanning), 2000);
                break;

            case FRAMEWORK_INIT_FINNISH:
                // Only the first init event after construction or after POP_BACK_TO_LOGIN triggers
                // the login check; later ones are ignored.
                if (!initialized) {
                    initialized = true;
                    checkLoginState();
                }
                break;
            case DIALOG_NO_BLUETOOTH_FEATURE_ERROR:
                // PopBackListener decides whether the button pops one back stack entry or all of
                // them.
                showMessageDialog(new PopBackListener(this), activity.getApplicationContext().getResources()
                        .getString(R.string.str_the_device_could_not_support_ble_feature), activity.getApplicationContext().getResources().getString(R.string.str_next));
                break;
            case REPLACE_FRAGMENT:
                // Adds the new fragment and removes the one tagged originalClassName in one
                // transaction with a back stack entry, so popping that entry restores the
                // original.
                fragmentManager.beginTransaction().add(R.id.main_container, (Fragment) event.nextFragment, event.className)
                        .remove(fragmentManager.findFragmentByTag(event.originalClassName)).addToBackStack("").commitAllowingStateLoss();
                break;
            case ENTER_MAIN_FRAGMENT:
                // The lookup uses the activity's FragmentManager, the same one bound to
                // fragmentManager in the constructor.
                WisoMainFragment mainFragment = (WisoMainFragment) activity.getFragmentManager().findFragmentByTag(WisoMainFragment.class.getSimpleName());
                if (mainFragment == null)
                    mainFragment = new WisoMainFragment();
                // When the main fragment is already attached, only the back stack is cleared, and
                // return skips the state check below.
                if (mainFragment.isAdded()) {
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
                try {
                    // replace removes every fragment in main_container, including a login screen,
                    // and records no back stack entry. checkState runs only if the commit did not
                    // throw, and an IllegalStateException from either call is printed and
                    // otherwise dropped.
                    fragmentManager.beginTransaction().replace(R.id.main_container, mainFragment, WisoMainFragment.class.getSimpleName()).commitAllowingStateLoss();
                    AppServices.getStateManager().checkState();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
