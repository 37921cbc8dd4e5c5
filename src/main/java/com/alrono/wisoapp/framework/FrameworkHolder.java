/*
 * Creates, caches and tears down the app's framework managers as a process-wide singleton. create
 * stores the application context and, on its first call only, builds every registered manager in
 * the LinkedHashMap's insertion order, from AccountManager to StateManager. getFramework then
 * serves cached instances or loads a missing one lazily. destroy tears everything down and
 * immediately rebuilds it, so callers keep getting live managers afterwards.
 */
package com.alrono.wisoapp.framework;

import android.content.Context;

import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.account.AccountManager;
import com.alrono.wisoapp.framework.bluetooth.BleDeviceManager;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.ExchangeEngine;
import com.alrono.wisoapp.framework.inAppPurchase.IapConnector;
import com.alrono.wisoapp.framework.network.NetworkManager;
import com.alrono.wisoapp.framework.state.StateManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder for all the system framework.
 */
public class FrameworkHolder {

	static private Context appContext;

	static private FrameworkHolder instance = new FrameworkHolder();

	/**
	 * Framework classes keyed by their {@link FrameworkType}.
	 */
	private static final Map<FrameworkType, Class<? extends Framework>> frameworkClasses = new LinkedHashMap<FrameworkType, Class<? extends Framework>>();

	static {
		// initialize the framework classes based on their types
		frameworkClasses.put(FrameworkType.ACCOUNT_MANAGER, AccountManager.class);
		frameworkClasses.put(FrameworkType.NETWORK_MANAGER, NetworkManager.class);
		frameworkClasses.put(FrameworkType.EXCHANGE_ENGINE, ExchangeEngine.class);
		frameworkClasses.put(FrameworkType.DATABASE_HELPER, DatabaseHelper.class);
		frameworkClasses.put(FrameworkType.BLE_DEVICE_MANAGER, BleDeviceManager.class);
		frameworkClasses.put(FrameworkType.IAP_CONNECTOR,IapConnector.class);
		frameworkClasses.put(FrameworkType.STATE_MANAGER,StateManager.class);
	}

	public AtomicBoolean created = new AtomicBoolean();

	/**
	 * Loaded framework instances keyed by their FrameworkType.
	 */
	private final Map<FrameworkType, Framework> frameworks = new HashMap<FrameworkType, Framework>();


	private FrameworkHolder() {
	}

	public static void create(Context context) {
		// The context is stored on every call, even a repeated or null one, while the managers
		// below are built only when the created flag flips from false to true.
		appContext = context;
		if (instance.created.compareAndSet(false, true)) {
			if(context != null)
				appContext = context;

			// load the framework classes for managers
			for (FrameworkType type : frameworkClasses.keySet()) {
				instance.load(context, type);
			}
		}
	}

	public static FrameworkHolder getInstance() {
		return instance;
	}

	public static Context getContext(){
		return appContext;
	}

	public void bindService(WisoService service){
		this.service = service;
	}
	public WisoService service;

	/**
	 * Calls destroy on each loaded manager in unspecified HashMap order, then resets the flag so
	 * create rebuilds them all. The context must be a WisoService, because it is cast for
	 * bindService, and any other Context throws ClassCastException after the rebuild.
	 */
	public void destroy(Context context){
		for (Framework framework : instance.frameworks.values())
			framework.destroy();
		instance.frameworks.clear();
		instance.created.set(false);
		create(context);
		bindService((WisoService)context);
	}


	public <T extends Framework> T getFramework(FrameworkType type) {
		// An empty table means create has loaded nothing, so no lazy load is tried and callers get
		// null.
		if (frameworks == null || frameworks.size() == 0) return null;
		return (frameworks.containsKey(type) ? (T) frameworks.get(type) : (T) load(appContext, type));
	}

	public Framework load(Context context, FrameworkType type) {
		// check if framework is already loaded
		Framework framework = frameworks.get(type);
		if (framework == null) {
			// A manager class must declare a public constructor taking a Context. A missing
			// constructor, or any exception from it or from init, is rethrown as
			// IllegalStateException and nothing is cached, so the next request retries.
			try {
				// create framework instance
				framework = frameworkClasses.get(type).getConstructor(Context.class).newInstance(context);

				// initialize the new framework
				framework.init();

				// add the instance to the table of loaded frameworks
				frameworks.put(type, framework);

			}
			catch (Exception e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}
		}

		// return a reference to the framework
		return framework;
	}




}
