package com.alrono.wisoapp.framework.bluetooth;

import android.os.Binder;

/**
 * Local binder for BLE connection helping to access the helper's internals.
 */
public class BleServiceBinder extends Binder {

	final BleConnectionHelper connectionHelper;

	public BleServiceBinder(BleConnectionHelper connectionHelper) {
		super();
		this.connectionHelper = connectionHelper;
	}

	/**
	 * Package-private, so only classes in this package can reach the helper through the binder.
	 */
	BleConnectionHelper getConnectionHelper() {
		return connectionHelper;
	}
}
