/*
 * Stays registered on the event bus from onCreate to onDestroy, so plan replies are received
 * across view recreation. onCreateView fills in the user name from encrypted preferences and shows
 * a loading text for the plan. It then asks the exchange engine for the SMS plan, and the
 * RetrieveIapFromEvent reply replaces that text. The buttons post ADD_FRAGMENT events for the
 * purchase list and the about screen. Logout calls the account manager's logout before requesting
 * the pop back to the login screen.
 */
package com.alrono.wisoapp.view.Information;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;

import de.greenrobot.event.EventBus;

/**
 * The signed-in user's name and SMS plan, with the ways to buy SMS, to the about screen and to
 * log out.
 */
public class UserProfileFragment extends Fragment {
    private AQuery query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here rather than in onCreateView keeps the subscription alive while the view
        // is destroyed and rebuilt; onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_title).text(R.string.str_personal_profile);
        query.id(R.id.text_user_name).text(EncryptedPrefs.getEncryptedString(
                getActivity().getSharedPreferences("wiso", 0), "user_name", "encryption_user_name"));
        // Placeholder until the plan reply arrives; it stays if the reply fails or carries a type
        // not handled below.
        query.id(R.id.text_sms_plan).text(R.string.str_loading);
        query.id(R.id.btn_buy_sms).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new IapItemListFragment(),
                        IapItemListFragment.class.getSimpleName()));
            }
        });
        query.id(R.id.btn_about).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new AboutFragment(),
                        AboutFragment.class.getSimpleName()));
            }
        });
        query.id(R.id.btn_logout).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs before the navigation event is posted.
                AppServices.getAccountManager().logout();
                EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_BACK_TO_LOGIN));
            }
        });
        // Sent on every view creation, so each return to this screen asks for the plan again.
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        return view;
    }

    public void onEventMainThread(RetrieveIapFromEvent event) {
        // query is null before the first onCreateView, so an early reply is dropped. A "fail"
        // result or a missing type also leaves the text as it is.
        if (query == null || event.result == null || event.result.equals("fail") || event.type == null) {
            return;
        }
        // For example, type "free" with free_count 3 formats 3 into the plan text, while
        // free_count 0 uses the zero-SMS text instead.
        if (event.type.equals("free")) {
            query.id(R.id.text_sms_plan).text(event.free_count == 0 ? getString(R.string.str_profile_sms_service_zero)
                    : String.format(getString(R.string.str_profile_sms_service_2), event.free_count));
        } else if (event.type.equals("subscribed")) {
            query.id(R.id.text_sms_plan).text(R.string.str_notification_title_sms_service_premium);
        } else if (event.type.equals("block")) {
            // Any type other than free, subscribed or block falls through and leaves the loading
            // text.
            query.id(R.id.text_sms_plan).text(R.string.str_iap_blocked);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
