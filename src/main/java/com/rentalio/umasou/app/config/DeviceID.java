/*
 * Produces one identifier per installation and keeps it both in memory and in a private app file.
 * generate first tries the file; when that fails it hashes the IMEI, a digit string built from
 * build-property lengths, the Android ID and the Wi-Fi MAC address into a 32-character MD5 hex
 * string, then writes it out. get() throws until generate has run, while get(Context) generates on
 * demand. All three public methods are synchronized on the class, so they share one lock around
 * sUUID.
 */
package com.rentalio.umasou.app.config;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备唯一ID
 */
public class DeviceID {

    private static final String UUID_FILE = "UMASOU_UUID";

    /**
     * Null until generate runs; afterwards holds either the file contents or the fresh hash.
     */
    private static String sUUID = null;

    private DeviceID() {
    }

    /**
     * 获取 DeviceID
     * <p/>
     * 使用此方法必须在第一次之前调用 generate 方法
     *
     * @return DeviceID
     * @see #generate(android.content.Context)
     */
    public static synchronized String get() {
        if (sUUID == null) {
            throw new IllegalStateException(DeviceID.class.getSimpleName()
                    + " is not initialized, call generate(context) method first.");
        }
        return sUUID;
    }
    
    /**
     * 获取 DeviceID
     * 
     * @return DeviceID
     */
    public static synchronized String get(Context context) {
    	if (sUUID == null) {
    		generate(context);
    	}
    	
    	return sUUID;
    }

    /**
     * 生成 DeviceID 并保存到本地文件或缓存中以备之后使用
     *
     * @param context 上下文
     */
    public static synchronized void generate(Context context) {
        sUUID = readUUIDFile(context);
        if (sUUID == null) {
            // Each unavailable source adds an empty string instead of failing, so the hash input
            // is never null.
            sUUID = getMD5Hash(getIMEI(context) + getPseudoUnique() + getAndroidID(context) + getMacAddress(context));
            // Once stored, the file is read first on later runs, so the ID stays the same even if
            // the sources change.
            writeUUIDFile(context, sUUID);
        }
    }

    private static String readUUIDFile(Context context) {
        String uuid = null;
        try {
            FileInputStream fis = context.openFileInput(UUID_FILE);
            // Sizes the buffer from available() and decodes the bytes with the platform default
            // charset.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            uuid = new String(buffer);
        } catch (IOException e) {
            // ignore
        }
        // Null when the file is missing or cannot be read, which sends generate down the hashing
        // path.
        return uuid;
    }

    private static void writeUUIDFile(Context context, String str) {
        try {
            FileOutputStream fos = context.openFileOutput(UUID_FILE, Context.MODE_PRIVATE);
            fos.write(str.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei;
        try {
            imei = tm != null ? tm.getDeviceId() : null;
            if (imei == null) {
                imei = "";
            }
        } catch (SecurityException e) {
            // Without phone-state permission getDeviceId throws SecurityException, which is
            // handled like having no IMEI.
            imei = "";
        }
        return imei;
    }

    private static String getPseudoUnique() {
        // After "14" appends the last digit of each of 13 build-field lengths, giving 15 digits;
        // e.g. a BRAND of length 7 adds 7, one of length 12 adds 2.
        return "14" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);
    }

    private static String getAndroidID(Context context) {
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aid == null ? "" : aid;
    }

    private static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getMacAddress() : null;
        return macAddress == null ? "" : macAddress;
    }

    private static String getMD5Hash(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.update(str.getBytes(), 0, str.length());
        byte[] md5Bytes = messageDigest.digest();

        StringBuffer md5 = new StringBuffer(32);
        for (int i = 0; i < md5Bytes.length; i++) {
            // Masking gives 0..255 so negative bytes print correctly, and values up to 0x0F get a
            // leading zero; e.g. byte -1 gives ff and byte 10 gives 0a, so 16 bytes make 32
            // characters.
            int bt = md5Bytes[i] & 0xff;
            if (bt <= 0x0F)
                md5.append("0");
            md5.append(Integer.toHexString(bt));
        }
        return md5.toString();
    }
}
