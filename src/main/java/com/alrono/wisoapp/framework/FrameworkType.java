package com.alrono.wisoapp.framework;

/**
 * Type of frameworks available on the system.
 */
public enum FrameworkType {
    /**
     * Declaration order has no effect on loading; FrameworkHolder follows its own class table.
     */
    NETWORK_MANAGER,
    ACCOUNT_MANAGER,
    EXCHANGE_ENGINE,
    DATABASE_HELPER,
    STATE_MANAGER,
    BLE_DEVICE_MANAGER,
    IAP_CONNECTOR
};
