package com.jalvatra.audio.bluetooth;

/**
 * Callback through which a strategy reports that Bluetooth audio connected or dropped.
 */
public interface IBluetoothListener {
    public void onBluetoothConnected(boolean connected);
}
