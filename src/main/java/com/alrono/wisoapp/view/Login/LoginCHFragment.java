/*
 * Login screen with a single active provider button plus the no-provider button; the other two
 * provider buttons are hidden. A click sets the shared login type and starts the WeiboLogin
 * sign-in. A WEIBO_LOGIN AppEvent carrying the activity result is passed to authorize, whose
 * callback reaches success or failure in the base class. The server's RegisterFromEvent is
 * forwarded unchanged to onLogin.
 */
package com.alrono.wisoapp.view.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.login.WeiboLogin;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.WaitingDialog;

import de.greenrobot.event.EventBus;

public class LoginCHFragment extends BaseLoginFragment implements View.OnClickListener {

    private WeiboLogin weiboSignIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
        savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_ch, container, false);
        v.findViewById(R.id.btn_login_qq).setVisibility(View.GONE);
        v.findViewById(R.id.btn_login_weixin).setVisibility(View.GONE);
        v.findViewById(R.id.btn_login_weibo).setOnClickListener(this);
        v.findViewById(R.id.login_btn_no_provide).setOnClickListener(this);
        prepareDialogString();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built after super.onCreate has registered this fragment on the bus, and it
        // gets this fragment as its callback.
        weiboSignIn = new WeiboLogin(getActivity(), this);
    }

    @Override
    public void onClick(View v) {

        if (!AppServices.getNetworkManager().isConnected())
            EventBus.getDefault().post
                (new AppEvent<>(EventCommand.DIALOG_NO_CONNECTION));
        else {
            // While connected, any click shows the waiting dialog and marks a login as in progress
            // before the button is identified.
            WaitingDialog.show(getActivity());
            _isProcessing = true;
            switch (v.getId()) {
                case R.id.btn_login_weibo:
                    _LoginType = LoginType.LOGIN_TYPE_WEIBO;
                    weiboSignIn.signIn();
                    break;
                case R.id.login_btn_no_provide:
                    // The no-provider path starts no sign-in, so the flag is cleared at once.
                    _isProcessing = false;
                    cannotProvider();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEvent(RegisterFromEvent p_Event){
        onLogin(p_Event);
    }

    public void onEvent(AppEvent p_Event) {
        switch (p_Event.command) {
            case WEIBO_LOGIN:
                WaitingDialog.show(getActivity());
                // The request and result codes travel as intent extras; a missing extra reads as
                // 0.
                weiboSignIn.authorize(p_Event.intent.getIntExtra("requestCode", 0),
                        p_Event.intent.getIntExtra("resultCode", 0),
                        p_Event.intent);
                break;
            default:
                break;
        }
    }

}
