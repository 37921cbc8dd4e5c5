/*
 * Static entry point that hands out the application Context and each framework manager held by
 * FrameworkHolder, plus a UTC timestamp helper. Every manager getter asks the holder's singleton
 * for one FrameworkType and casts the result to the matching class, so FrameworkHolder's class map
 * must pair each type with that class.
 */
package com.alrono.wisoapp.framework;

import android.content.Context;

import com.alrono.wisoapp.framework.account.AccountManager;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;
import com.alrono.wisoapp.framework.inAppPurchase.IapConnector;
import com.alrono.wisoapp.framework.network.NetworkManager;
import com.alrono.wisoapp.framework.state.StateManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Global application services.
 */
public class AppServices {

	/**
	 * Returns whatever context the last FrameworkHolder.create call stored, which is null before
	 * the first call.
	 */
	public static Context getContext(){
		return FrameworkHolder.getContext();
	}

	/**
	 * Builds a fresh formatter on each call and formats the current instant in UTC to whole
	 * seconds, with no milliseconds.
	 */
	public static String getISOtime(){
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset; ASCII digits in every locale
		df.setTimeZone(tz);
		return df.format(new Date());
	}

	/**
	 * Returns null while the holder has no loaded frameworks, such as before create or between
	 * destroy's clear and rebuild; otherwise returns the cached instance, loading it on first
	 * request.
	 */
	public static AccountManager getAccountManager() {
		return (AccountManager) FrameworkHolder.getInstance().getFramework(FrameworkType.ACCOUNT_MANAGER);
	}

	public static NetworkManager getNetworkManager() {
		return (NetworkManager) FrameworkHolder.getInstance().getFramework(FrameworkType.NETWORK_MANAGER);
	}

	public static ExchangeEngine getExchangeEngine() {
		return (ExchangeEngine) FrameworkHolder.getInstance().getFramework(FrameworkType.EXCHANGE_ENGINE);
	}

	public static DatabaseHelper getDatabaseHelper() {
		return (DatabaseHelper) FrameworkHolder.getInstance().getFramework(FrameworkType.DATABASE_HELPER);
	}

	public static BleDeviceManager getBleDeviceManager() {
		return (BleDeviceManager) FrameworkHolder.getInstance().getFramework(FrameworkType.BLE_DEVICE_MANAGER);
	}

	public static IapConnector getIapConnector(){
		return (IapConnector) FrameworkHolder.getInstance().getFramework(FrameworkType.IAP_CONNECTOR);
	}

	public static StateManager getStateManager() {
		return (StateManager)FrameworkHolder.getInstance().getFramework(FrameworkType.STATE_MANAGER);
	}

}
