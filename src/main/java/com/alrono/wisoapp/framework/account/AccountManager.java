/*
 * Handles sign-in and sign-out for the app's account. login hands the credentials to the
 * ExchangeEngine as a register request. logout wipes local data, rebuilds the framework managers
 * and posts events that tell the rest of the app to drop user state.
 */
package com.alrono.wisoapp.framework.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.FrameworkHolder;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterToEvent;

import de.greenrobot.event.EventBus;

public class AccountManager extends AbstractFramework {
    public AccountManager(Context context) {
        super(context);
    }

    @Override
    public void init() {

    }

    @Override
    public void destroy() {

    }

    public void login(String email,String password){
        RegisterToEvent request = new RegisterToEvent(email,password);
        AppServices.getExchangeEngine().sendRegisterRequest(request);
    }

    /**
     * The database and preferences are cleared before FrameworkHolder.destroy, while the current
     * DatabaseHelper is still loaded. The three events are posted afterwards, so subscribers see a
     * fresh framework set.
     */
    public void logout(){
        AppServices.getDatabaseHelper().clearAllTable();
        clearPreferences();
        FrameworkHolder.getInstance().destroy(getContext());
        EventBus.getDefault().post(new AppEvent<Object>(EventCommand.CANCEL_FOREGROUND));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.CLEAR_USER_DATA));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_DEVICE_LIST));
    }
    private void clearPreferences() {
        SharedPreferences preferences = getContext().getSharedPreferences("wiso",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }
}
