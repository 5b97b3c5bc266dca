/*
 * No-op strategy chosen below FROYO: every call does nothing, and connected() always reports
 * false.
 */
package com.jalvatra.audio.bluetooth;

public class UnsupportedBluetoothStrategy implements IBluetoothStrategy {

    @Override
    public void init() {
    }

    @Override
    public void release() {
    }

    @Override
    public void connect(boolean connect) {
    }

    @Override
    public boolean connected() {
        return false;
    }

    @Override
    public void setListener(IBluetoothListener bluetoothListener) {
    }

}
