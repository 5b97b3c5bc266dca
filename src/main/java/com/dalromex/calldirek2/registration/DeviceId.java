/*
 * Builds a device identifier by hashing a hardware-derived id plus a fixed suffix through
 * StringUtils.md5. The Android ID is tried first. When it is unusable, the telephony device id is
 * used, and after that the build serial or the build id.
 */
package com.dalromex.calldirek2.registration;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.util.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DeviceId
{
    private static final int MODEL_LENGTH = 4;

    public static String getDeviceId()
    {
        final Context ctx = VippieApplication.getContext();

        // Nothing random goes into the hash, so the result repeats for as long as the source ids
        // do not change.
        final String name = generateUDID(ctx) + "vippie";

        return StringUtils.md5(name);
    }

    private static String generateUDID(Context ctx)
    {
        String udid = generateUdidProperWay(ctx);

        if (isBadUDID(udid))
        {
            udid = generateVippieRegistrationLikeUdid(ctx);
        }
        return udid;
    }

    private static String generateUdidProperWay(Context ctx)
    {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String generateVippieRegistrationLikeUdid(Context ctx)
    {
        final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String udid = tm.getDeviceId();
        // When telephony returns no id, Build.SERIAL is used from Gingerbread on, and Build.ID on
        // older releases.
        if (udid == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                udid = Build.SERIAL;
            } else
            {
                udid = Build.ID;
            }
        }
        return udid;
    }

    private static String generateRandomUdid()
    {
        final SecureRandom secureRandom = new SecureRandom();
        return new BigInteger(64, secureRandom).toString(16);
    }

    /**
     * Rejects null, one specific fixed value, and any id shorter than 15 characters.
     */
    private static boolean isBadUDID(String udid)
    {
        return udid == null || udid.equals("9774d56d682e549c") || udid.length() < 15;
    }
}
