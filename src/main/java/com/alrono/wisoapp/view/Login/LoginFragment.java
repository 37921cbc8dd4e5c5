/*
 * Main login screen. Each provider button posts a LOGIN_SNS payload, records the login type and
 * starts that provider's sign-in helper. Activity results reach the helpers as AppEvents, apart
 * from request code 140, which onActivityResult passes to the Twitter helper directly. The helpers
 * then call success or failure in the base class. The server's RegisterFromEvent goes to onLogin,
 * with a Google sign-out first on success. For the web-based login, the fragment shows an embedded
 * web view, posts itself as a sticky LoginFragmentHolder, and hides the view again when a
 * YAHOO_LOGIN event arrives on the main thread.
 */
package com.alrono.wisoapp.view.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.Util.login.FacebookLogin;
import com.alrono.wisoapp.Util.login.GoogleLogin;
import com.alrono.wisoapp.Util.login.MixiSignIn;
import com.alrono.wisoapp.Util.login.TwitterLogin;
import com.alrono.wisoapp.Util.login.YahooJapanLogin;
import com.alrono.wisoapp.Util.login.YahooLogin;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.view.Other.WaitingDialog;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import de.greenrobot.event.EventBus;

public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

    private GoogleLogin mGoogleSignIn;
    private FacebookLogin mFacebookSignIn;
    private TwitterLogin mTwitterSignIn;
    private YahooJapanLogin mYahooJpSignIn;
    private MixiSignIn mMixiSignIn;
    private YahooLogin mYahooSignIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        // The button is hidden, but its click case and helper remain in place.
        v.findViewById(R.id.login_btn_yahoo).setVisibility(View.GONE);
        v.findViewById(R.id.login_btn_yahoo_jp).setOnClickListener(this);
        v.findViewById(R.id.login_btn_mixi).setOnClickListener(this);
        // The helpers are created here rather than in onCreate, so they are rebuilt whenever the
        // view is, each with this fragment as its callback.
        mYahooJpSignIn = new YahooJapanLogin(getActivity(), this);
        mMixiSignIn = new MixiSignIn(getActivity(), this);
        mYahooSignIn = new YahooLogin(getActivity(), this);
        v.findViewById(R.id.login_btn_google).setOnClickListener(this);
        v.findViewById(R.id.login_btn_facebook).setOnClickListener(this);
        v.findViewById(R.id.btn_login_twitter).setOnClickListener(this);
        v.findViewById(R.id.login_btn_no_provide).setOnClickListener(this);

        mGoogleSignIn = new GoogleLogin(getActivity(), this);
        mFacebookSignIn = new FacebookLogin(getActivity(), this);
        mTwitterSignIn = new TwitterLogin
                (getActivity(), this, (TwitterLoginButton) v.findViewById(R.id.login_btn_twitter));

        // The AQuery instance is kept so that the click handler and main-thread events can toggle
        // the web view's visibility.
        aq = new AQuery(getActivity(), v);

        prepareDialogString();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 140 goes to the Twitter helper here; other codes are ignored by
            // this fragment.
            case 140:
                mTwitterSignIn.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (!AppServices.getNetworkManager().isConnected())
            EventBus.getDefault().post
                    (new AppEvent<>(EventCommand.DIALOG_NO_CONNECTION));
        else {
            // Set before the button is identified, and cleared right away only for the no-provider
            // button; otherwise the base callbacks clear it.
            _isProcessing = true;
            switch (v.getId()) {
                case R.id.login_btn_facebook:
                    // Each provider case follows the same order: post the LOGIN_SNS payload,
                    // record the type that onLogin will store, then start the sign-in.
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "facebook"));
                    _LoginType = LoginType.LOGIN_TYPE_FACEBOOK;
                    mFacebookSignIn.signIn();
                    break;
                case R.id.btn_login_twitter:
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "twitter"));
                    _LoginType = LoginType.LOGIN_TYPE_TWITTER;
                    mTwitterSignIn.signIn();
                    break;
                case R.id.login_btn_mixi:
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "mixi"));
                    _LoginType = LoginType.LOGIN_TYPE_MIXI;
                    mMixiSignIn.signIn();
                    break;
                case R.id.login_btn_google:
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "google plus"));
                    _LoginType = LoginType.LOGIN_TYPE_GOOGLE;
                    mGoogleSignIn.signIn();
                    break;
                case R.id.login_btn_yahoo_jp:
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "yahoo japan"));
                    _LoginType = LoginType.LOGIN_TYPE_YAHOO_JAPAN;
                    mYahooJpSignIn.signIn();
                    break;
                case R.id.login_btn_yahoo:
                    EventBus.getDefault().post
                            (new EventPayload(com.alrono.wisoapp.Util.EventType.LOGIN_SNS,
                            "yahoo"));
                    _LoginType = LoginType.LOGIN_TYPE_YAHOO;

                    // The web view is made visible and this fragment is posted sticky, so a
                    // subscriber that registers later still receives it. Both are undone when
                    // YAHOO_LOGIN arrives or failure clears the sticky events.
                    aq.id(R.id.webview_login_web).visibility(View.VISIBLE);
                    EventBus.getDefault().postSticky(new LoginFragmentHolder(this));

                    mYahooSignIn.signIn();
                    break;
                case R.id.login_btn_no_provide:
                    _isProcessing = false;
                    cannotProvider();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEvent(RegisterFromEvent p_event) {
        // Only for Google logins the server accepted, the helper signs out before onLogin stores
        // the credentials.
        if ((p_event.result.equals("success")) && (_LoginType == LoginType.LOGIN_TYPE_GOOGLE)) {
            mGoogleSignIn.signOut();
        }
        onLogin(p_event);
    }

    /**
     * EventBus calls onEvent on the posting thread. Each case shows the waiting dialog and hands
     * the relayed result to the matching helper.
     */
    public void onEvent(AppEvent p_Event) {
        switch (p_Event.command) {
            case YAHOO_JAPAN_USER_INFO :
                WaitingDialog.show(getActivity());
                mYahooJpSignIn.parseYahooJapanUserInfo(p_Event.userInfo);
                break;
            case FACEBOOK_SESSION_CALL:
                WaitingDialog.show(getActivity());
                mFacebookSignIn.onSessionStateChange
                        (p_Event.fbAccessToken, p_Event.exception);
                break;

            case MIXI_LOGIN:
                WaitingDialog.show(getActivity());
                mMixiSignIn.handleResult(p_Event.intent.getIntExtra("resultCode", 0), p_Event.intent);
                break;

            case GOOGLE_LOGIN:
                WaitingDialog.show(getActivity());
                mGoogleSignIn.handleActivityResult(p_Event);
                break;

            case TWITTER_LOGIN:
                WaitingDialog.show(getActivity());
                // Without an intent there are no codes to pass on, so the failure dialog is shown
                // instead of calling the helper.
                if (p_Event.intent != null) {
                    mTwitterSignIn.handleActivityResult
                            (p_Event.intent.getIntExtra("requestCode", 0),
                     p_Event.intent.getIntExtra("resultCode", 0),
                     p_Event.intent);
                } else {
                    showLoginFailDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls onEventMainThread on the UI thread, which the visibility change needs; every
     * AppEvent reaches both this and onEvent.
     */
    public void onEventMainThread(AppEvent p_Event) {
        switch (p_Event.command) {
            case YAHOO_LOGIN:
                // Removing all sticky events drops the LoginFragmentHolder posted when the web
                // login started.
                EventBus.getDefault().removeAllStickyEvents();
                aq.id(R.id.webview_login_web).visibility(View.GONE);
                break;
        }
    }
}
