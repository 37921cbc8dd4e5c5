/*
 * Shared base for the login screens. A subclass starts a provider sign-in whose helper calls
 * success or failure here. success moves to the main thread, shows a waiting dialog, saves the id
 * and name encrypted under temporary keys and asks the account manager to log in. Subclasses
 * forward each RegisterFromEvent to onLogin, which on "success" replaces the stored credentials
 * with encrypted values and posts the events that enter the main screen. onCreate registers on the
 * default EventBus and prepares the preferences that loginAccount and onLogin need, and onDestroy
 * unregisters.
 */
package com.alrono.wisoapp.view.Login;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.login.LoginCallback;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import de.greenrobot.event.EventBus;

public abstract class BaseLoginFragment extends Fragment implements LoginCallback {

    public static final String INTENT_GET_YAHOO_JAPAN_USER_INFO = "com.alrono.wiso.login" +
        ".intent_get_yahoo_japan_user_info";
    public static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2002;
    public static final int REQUEST_RESOLVE_ERROR = 111;
    public static final int REQUEST_CODE_SIGN_IN = 2001;
    public static final int REQUEST_CODE_MIXI_LOGIN = 3941;
    static final String TMP_ID = "tmp_id";
    static final String TMP_NAME = "tmp_name";
    /**
     * Static, so the in-progress flag and the chosen login type below are shared by every login
     * fragment instance; subclass clicks set them and the callbacks clear the flag.
     */
    static boolean _isProcessing = false;
    static LoginType _LoginType;
    AQuery aq;
    SharedPreferences.Editor editor;
    SharedPreferences sp;
    String mId;
    String mName;
    String mLanguage;
    /**
     * Filled by prepareDialogString, which subclasses call from onCreateView, so it must run
     * before any failure dialog is shown.
     */
    static String _LoginFail;
    static String _Ok;

    void showLoginFailDialog(){
        AppEvent loginFailEvent = new AppEvent<>(EventCommand.DIALOG_LOGIN_FAIL);
        loginFailEvent.description = _LoginFail;
        loginFailEvent.buttonText = _Ok;
        EventBus.getDefault().post(loginFailEvent);
    }

    @Override
    public void success(final String id , final String name) {
        // Posting to the main looper makes the dialog and the field updates run on the UI thread,
        // whatever thread calls success.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                mId = id;
                mName = name;
                WaitingDialog.show(getActivity());
                loginAccount(mId, mName);
                _isProcessing = false;
            }
        });
    }

    @Override
    public void failure() {
        _isProcessing = false;
        // This clears every sticky event on the default bus, including a LoginFragmentHolder
        // posted for the web login.
        EventBus.getDefault().removeAllStickyEvents();
        showLoginFailDialog();
    }

    void loginAccount(String p_id, String p_name) {
        try {
            // An empty id or name counts as a failed login: the waiting dialog closes and nothing
            // is sent to the account manager.
            if (p_id.length() == 0 || p_name.length() == 0) {
                WaitingDialog.dismiss();
                showLoginFailDialog();
                return;
            }

            // The pair is kept encrypted under temporary keys so that onLogin can read it back if
            // this instance's fields are null. commit writes synchronously.
            editor.remove(TMP_ID).remove(TMP_NAME).putString(TMP_ID, DateKeyUtils.encryptKey
                (EncryptedPrefs.encryptionKey, p_id)).putString
                (TMP_NAME, DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, p_name)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Nothing is returned here; the outcome is handled in onLogin, which is reached from the
        // subclasses' RegisterFromEvent handlers.
        AppServices.getAccountManager().login(p_id, p_name);
    }

    void onLogin(RegisterFromEvent p_Event){
        WaitingDialog.dismiss();
        // Any other result only closes the dialog, so the user stays on the login screen.
        if (p_Event.result.equals("success")) {
            // mId and mName are set only by success on this instance; otherwise the encrypted
            // temporary copies written by loginAccount are read back.
            if (mId == null || mName == null) {
                mId = EncryptedPrefs.getEncryptedString(sp, TMP_ID, TMP_ID);
                mName = EncryptedPrefs.getEncryptedString(sp, TMP_NAME, TMP_NAME);
            }

            try {
                // The plain entries and temporary keys are removed and the encrypted set is
                // written in one commit. The login type is stored as its enum ordinal, so
                // LOGIN_TYPE_WEIBO is saved as "6", and reordering LoginType changes what stored
                // values mean.
                editor.remove("user_name").remove("user_id").remove
                        ("security_token").remove(TMP_ID).remove(TMP_NAME).remove("login_type")
                        .putString("encryption_user_id",
                                DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, mId))
                        .putString("encryption_user_name", DateKeyUtils.encryptKey
                                (EncryptedPrefs.encryptionKey, mName))
                        .putString("encryption_security_token", DateKeyUtils.encryptKey
                                (EncryptedPrefs.encryptionKey, p_Event.security_token))
                        .putString("encryption_login_type", DateKeyUtils.encryptKey
                                (EncryptedPrefs.encryptionKey, String.valueOf(_LoginType
                                        .ordinal()))).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            WaitingDialog.dismiss();
            enterMainFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so returning to the screen while offline posts the
        // no-connection dialog again.
        if (!AppServices.getNetworkManager().isConnected())
            EventBus.getDefault().post
                (new AppEvent<>(EventCommand.DIALOG_NO_CONNECTION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Mode 0 is MODE_PRIVATE. The single editor is reused by loginAccount and onLogin.
        sp = getActivity().getApplicationContext().getSharedPreferences("wiso", 0);
        editor = sp.edit();
        mLanguage = AppUtils.getLanguage();
    }

    @Override
    public void onPause() {
        super.onPause();
        WaitingDialog.dismiss();
    }

    /**
     * Abstract so every subclass subscribes to RegisterFromEvent; EventBus finds methods named
     * onEvent on the registered object.
     */
    public abstract void onEvent(RegisterFromEvent p_Event);

    void cannotProvider() {
        // The provider-less path posts a LOGIN_SNS payload marked "no support", then asks for the
        // email-provider dialog.
        EventBus.getDefault().post
                (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS, "no support"));
        EventBus.getDefault().post(new AppEvent<>
                (EventCommand.DIALOG_EMAIL_PROVIDER));
    }

    void enterMainFragment(){
        // These three commands are posted in this fixed order once the credentials are saved.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.PUT_WISO_TO_FOREGROUND));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ENTER_MAIN_FRAGMENT));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.START_WIZARD));
    }

    void prepareDialogString() {
        _LoginFail = getActivity().getApplicationContext().getResources()
            .getString(R.string.str_err_login_title);
        _Ok = getActivity().getApplicationContext().getResources().getString(R.string.str_ok);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so that a destroyed fragment stops receiving events.
        EventBus.getDefault().unregister(this);
    }
}
