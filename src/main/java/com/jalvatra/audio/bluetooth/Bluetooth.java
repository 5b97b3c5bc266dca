/*
 * Fronts Bluetooth audio. The constructor picks a strategy by API level:
 * ApiLevel8BluetoothStrategy from FROYO up, otherwise a no-op one. Instance methods forward to
 * that strategy. Static checks answer support questions. isBluetoothSupported tests only the API
 * level. isCurrentBluetoothAdapterSupported re-detects the default adapter into a shared static
 * field, then inspects paired devices and off-call SCO support.
 */
package com.jalvatra.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.jalvatra.util.Log;

import java.util.Set;

public class Bluetooth {
    /**
     * Shared by all instances and overwritten by each isCurrentBluetoothAdapterSupported call.
     */
    private static BluetoothAdapter sBluetoothAdapter;
    private IBluetoothStrategy mStrategy;

    public Bluetooth(Context context) {
        mStrategy = chooseStrategy(context);
    }

    public void init() {
        mStrategy.init();
    }

    public void release() {
        mStrategy.release();
    }

    private IBluetoothStrategy chooseStrategy(Context context) {
        // Uses the same API level test as isBluetoothSupportedInCurrentApiLevel, so
        // isBluetoothSupported is true exactly when the real strategy is in use.
        return getApiLevel() >= Build.VERSION_CODES.FROYO ? new ApiLevel8BluetoothStrategy(context) : new UnsupportedBluetoothStrategy();
    }

    private static int getApiLevel() {
        // Build.VERSION.SDK holds the level as a string, so it is parsed before being compared
        // with VERSION_CODES.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    private static boolean isBluetoothSupportedInCurrentApiLevel() {
        return getApiLevel() >= Build.VERSION_CODES.FROYO;
    }

    private synchronized static void detectCurrentBluetoothAdapter() {
        // Cleared first, so a failed lookup leaves null rather than an earlier adapter.
        sBluetoothAdapter = null;
        try {
            sBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Log.i("Bluetooth adapter detected: " + (sBluetoothAdapter != null));
        } catch (RuntimeException e) {
            Log.w("Bluetooth could not get default bluetooth adapter: " + e);
        }
    }

    public synchronized static boolean isBluetoothSupported() {
        Log.v("Bluetooth checking if bluetooth is supported...");
        boolean result = false;
        // Adapter presence is not checked; for example, API level 10 with no adapter still returns
        // true.
        if (!isBluetoothSupportedInCurrentApiLevel()) {
            Log.v("Bluetooth not supported in current api level");
            result = false;
        } else {
            Log.v("Bluetooth is supported");
            result = true;
        }
        return result;
    }

    public static boolean isCurrentBluetoothAdapterSupported(Context context) {
        Log.v("Bluetooth checking if current bluetooth adapter is supported...");
        detectCurrentBluetoothAdapter();
        boolean result = false;
        if (sBluetoothAdapter == null) {
            Log.v("Bluetooth no adapter found");
        } else {
            boolean connectedSupportedDevice = false;
            boolean bluetoothOffCallSupported = false;
            try {
                // A disabled adapter skips the device scan, so connectedSupportedDevice stays
                // false and the result is false whatever off-call SCO support reports.
                if (sBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = sBluetoothAdapter.getBondedDevices();
                    // One supported device is enough, whatever the devices after it report.
                    for (BluetoothDevice device : pairedDevices) {
                        connectedSupportedDevice |= isBluetoothDeviceSupported(device);
                    }
                } else {
                    Log.v("Bluetooth adapter not connected");
                }
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                bluetoothOffCallSupported = am.isBluetoothScoAvailableOffCall();
                Log.v(String.format("Bluetooth connectedSupportedDevice:%b bluetoothOffCallSupported:%b", connectedSupportedDevice, bluetoothOffCallSupported));
                // Both conditions must hold; an empty paired set or any exception thrown in the
                // try yields false.
                result = connectedSupportedDevice && bluetoothOffCallSupported;
            } catch (Exception e) {
                Log.w("Bluetooth error while checking if device is supported: " + e);
            }
        }
        return result;
    }

    private static boolean isBluetoothDeviceSupported(BluetoothDevice device) {
        BluetoothClass btClass = device.getBluetoothClass();
        // A device that reports no BluetoothClass counts as unsupported.
        if (btClass != null) {
            int deviceClass = btClass.getDeviceClass();
            if (btClass.hasService(BluetoothClass.Service.RENDER) || isBluetoothDeviceClassSupported(deviceClass)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBluetoothDeviceClassSupported(int deviceClass) {
        return true;
    }

    public boolean connected() {
        return mStrategy.connected();
    }

    public void connect(boolean connect) {
        mStrategy.connect(connect);
    }

    public void setListener(IBluetoothListener bluetoothListener) {
        mStrategy.setListener(bluetoothListener);
    }
}
