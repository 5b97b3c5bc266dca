package com.jalvatra.audio.bluetooth;

/**
 * Operations Bluetooth delegates to, so the constructor can pick a version-specific
 * implementation.
 */
public interface IBluetoothStrategy {
    public void init();
    public void release();
    public void connect(boolean connect);
    public boolean connected();
    public void setListener(IBluetoothListener bluetoothListener);
}
