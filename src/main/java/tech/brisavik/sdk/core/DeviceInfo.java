/*
 * Collects a snapshot of hardware, build, telephony, Wi-Fi, sensor, memory, app and location
 * details from the Android system and turns it into JSON for the SDK. getDeviceInfo is the entry
 * point. On a cache miss it calls initManagers, which obtains system services according to the
 * permissions granted, builds the SensorInfo, SimData, WifiData, DeviceData, AppData and
 * MemoryData snapshots through this class's getters, and starts location updates in
 * LocationTracker. The snapshots are rendered in one of two JSON layouts chosen by apiVersion,
 * with the SIM and location sections switched by user flags. Each result is cached per flag and
 * version combination for ten minutes of server time, and separate random session and event IDs
 * feed getEventInfo.
 */
package tech.brisavik.sdk.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceInfo{
    /**
     * API versions up to 6 use the older flat layout, and 7 and above get the compact layout plus
     * a nested Android object. For example, 6 returns true and 7 returns false.
     */
    private static boolean isOldApi(int apiVersion) {
        return apiVersion <= 6;
    }
    /**
     * System service handles assigned by initManagers. Each one may stay null when the SDK is not
     * initialized or a permission is missing, so every getter checks them and falls back to an
     * empty string or zero.
     */
    TelephonyManager telephonyManager;
    WindowManager windowManager;
    ActivityManager activityManager;
    WifiManager wifiManager;
    LocationManager locationManager;
    /**
     * Default accelerometer, or null when the device has none. All the sensor getters then return
     * zero or an empty string.
     */
    Sensor sensor;
    /**
     * Connection info captured once per initManagers call, and only with ACCESS_WIFI_STATE. IP,
     * SSID and the pre-M MAC come from this capture, not from a live query.
     */
    WifiInfo wifiInfo;
    /**
     * Random UUIDs created in the constructor and replaced by resetSessionId and resetEventId.
     * getEventInfo reports whatever values they hold at that moment.
     */
    String sessionId, eventId;
    /**
     * Reference time written by setCacheTime and compared by renewSessionIfStale. It starts at
     * zero.
     */
    long cacheTime;
    // all strings are matched against null as String.trim() crashes with NPE otherwise
    String trimmed(String source){
        return source==null?"":source.trim();
    }
    String getSensorVendor(){
        return trimmed(sensor!=null?sensor.getVendor():null);
    }
    String getSystemFeatures(){
        // Sorting before concatenation makes the digest independent of the order in which the
        // package manager lists features. Names are joined with no separator, then hashed and
        // Base64 encoded, so the result is a fixed-length fingerprint rather than the list itself.
        try {
            PackageManager packageManager = PayControlSdk.getContext().getPackageManager();
            FeatureInfo[] features = packageManager.getSystemAvailableFeatures();
            List<String> featureNames = new ArrayList<>();
            for (FeatureInfo feature : features) {
                // Entries that only describe an OpenGL ES version carry a null name and are left
                // out of the digest.
                if (feature.name != null) {
                    featureNames.add(feature.name);
                }
            }
            Collections.sort(featureNames);
            StringBuilder sb = new StringBuilder();
            for (String name : featureNames) {
                PcLogger.verbose("DeviceInfo", "Adding system feature: " + name);
                sb.append(name);
            }
            CryptoHelper.HmacResult hash = WesternCryptoHelper.getInstance().hashString(sb.toString());
            // A hashing error is turned into an exception so that it reaches the catch below, and
            // the method then returns an empty string.
            if (hash.error != null) throw new IllegalArgumentException(hash.error.getMessage());
            return CodecUtils.base64Encode(hash.data);
        }
        catch (Exception e){
            PcLogger.error("DeviceInfo","Failed to get available features",e);
        }
        return "";
    }
    String getSharedLibraries(){
        // Same sort, concatenate, hash and Base64 steps as getSystemFeatures, applied to the
        // system shared library names. Any exception is logged and yields an empty string.
        try {
            PackageManager packageManager = PayControlSdk.getContext().getPackageManager();
            String[] sharedLibs = packageManager.getSystemSharedLibraryNames();
            // Arrays.asList gives a fixed-size view over the array, which Collections.sort can
            // reorder in place.
            List<String> libNames = Arrays.asList(sharedLibs);
            Collections.sort(libNames);
            StringBuilder sb = new StringBuilder();
            for (String name : libNames) {
                PcLogger.verbose("DeviceInfo", "Adding shared library: " + name);
                sb.append(name);
            }
            CryptoHelper.HmacResult hash = WesternCryptoHelper.getInstance().hashString(sb.toString());
            if (hash.error != null) throw new IllegalArgumentException(hash.error.getMessage());
            return CodecUtils.base64Encode(hash.data);
        }
        catch (Exception e){
            PcLogger.error("DeviceInfo","Failed to get available shared libraries",e);
        }
        return "";
    }
    String getLocalIpAddress() {
        // Both the manager and the captured WifiInfo must be present. Otherwise the result is an
        // empty string.
        return trimmed(wifiManager!=null&&wifiInfo!=null?formatIpAddress(wifiInfo.getIpAddress()):null);
    }
    boolean isExternalStorageMounted(){
        // True only for the MEDIA_MOUNTED state. Read-only, removed or unmounted storage all count
        // as not mounted.
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }
    String formatIpAddress(int ipAddress) {
        return ( ipAddress & 0xFF) + "." +
                ((ipAddress >> 8 ) & 0xFF) + "." +
                ((ipAddress >> 16 ) & 0xFF) + "." +
                ( ipAddress >> 24 & 0xFF);
    }
    /**
     * Returns the same value as getReleaseVersion. The two feed the osVersion and
     * releaseBuildVersion JSON keys respectively.
     */
    String getOsVersion(){
        return trimmed(android.os.Build.VERSION.RELEASE);
    }
    String getReleaseVersion(){
        return trimmed(android.os.Build.VERSION.RELEASE);
    }
    @SuppressLint("HardwareIds")
    @SuppressWarnings("deprecation")
    String getMacAddress(){
        // Before Android M the MAC comes from WifiInfo. From M on it is read from the wlan0
        // network interface instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getWifiMacAddress();
        }
        else return getInterfaceMacAddress();
    }
    String getTimeZoneId(){
        // Reports the default zone's ID string, such as Europe/Berlin, not an offset.
        return trimmed(TimeZone.getDefault().getID());
    }
    boolean isRooted(){
        // Without a context the check is skipped and the device is reported as not rooted.
        // Otherwise RootChecker decides.
        return PayControlSdk.getContext()!=null&&new RootChecker(PayControlSdk.getContext()).isRooted();
    }
    boolean isEmulator(){
        // Matching any single emulator marker in the fingerprint, model, manufacturer, product,
        // device or hardware fields makes the result true. A generic brand counts only together
        // with a generic device name.
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT)
                || android.os.Build.PRODUCT.contains("vbox86p")
                || android.os.Build.DEVICE.contains("vbox86p")
                || android.os.Build.HARDWARE.contains("vbox86");
    }
    @SuppressWarnings("unchecked")
    JSONArray getInstalledCertificates(){
        // An empty array is returned when the store cannot be opened or read, because the
        // exception is logged and swallowed.
        JSONArray result = new JSONArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            if (null != keyStore) {
                // The CA store must be loaded with null parameters before its aliases can be
                // listed.
                keyStore.load(null, null);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    // Only aliases containing "user" are reported, which in this store marks
                    // user-added certificates, so system certificates are skipped. Each reported
                    // certificate becomes an object holding its issuer and subject distinguished
                    // names.
                    if (alias.contains("user")) {
                        JSONObject crtObj = new JSONObject();
                        crtObj.put("issuerDn",cert.getIssuerDN().getName());
                        crtObj.put("subjectDn",cert.getSubjectDN().getName());
                        result.put(crtObj);
                    }
                }
            }
        }
        catch (Exception e){
            PcLogger.error("DeviceInfo","Cannot get installed certificates",e);
        }
        return result;
    }
    /**
     * Falls back to /proc/meminfo when ActivityManager reports no total memory.
     */
    long getTotalRam(){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        long totalRam = 0;
        // ActivityManager is tried first. totalMem is read only when initManagers has assigned the
        // manager.
        if (activityManager!=null) {
            activityManager.getMemoryInfo(mi);
            totalRam = mi.totalMem;
        }
        // Fallback expects MemTotal in kB on the first line of /proc/meminfo. All non-digits are
        // stripped and the number is scaled by 1024, e.g. "MemTotal: 3891456 kB" gives 3891456 *
        // 1024 = 3984850944 bytes. This relies on that line holding a single number, and an
        // IOException leaves the result at 0.
        if (totalRam==0) try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String firstLine = reader.readLine();
            totalRam = Long.parseLong(firstLine.replaceAll("\\D+","")) * 1024L;
            reader.close();
        } catch (IOException ex) {   }
        return totalRam;
    }
    HashMap<String,String> getCpuInfo(){
        HashMap<String,String> result = new HashMap<>();
        try {
            FileReader fstream = new FileReader("/proc/cpuinfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String line;
            while ((line = in.readLine()) != null){
                // Splits at a colon followed by whitespace, so lines with nothing after the colon
                // yield one part and are skipped. Keys are trimmed but values are not. Per-core
                // sections repeat keys such as processor, so later cores overwrite earlier ones
                // and one value per key survives. A failure returns whatever was read so far.
                String[] lines = line.split(":\\s+");
                if (lines.length>1) result.put(lines[0].trim(), lines[1]);
            }
            in.close();
        }
        catch (Exception e) {
            PcLogger.error("DeviceInfo", "Cannot get CPU info", e);
        }
        return result;
    }
    String getPhoneType(){
        // Empty when READ_PHONE_STATE was not granted, since telephonyManager then stays null. Any
        // type other than GSM or CDMA, including none, maps to "Unknown".
        String phoneType = null;
        if (telephonyManager!=null) {
            switch (telephonyManager.getPhoneType()) {
                case (TelephonyManager.PHONE_TYPE_GSM):
                    phoneType = "GSM";
                    break;
                case (TelephonyManager.PHONE_TYPE_CDMA):
                    phoneType = "CDMA";
                    break;
                default:
                    phoneType = "Unknown";
                    break;
            }
        }
        return trimmed(phoneType);
    }
    String getSimOperatorName(){
        // This and the following telephony getters return an empty string when no telephony
        // manager was obtained, that is, when READ_PHONE_STATE was missing at the last
        // initManagers call.
        return trimmed(telephonyManager!=null?telephonyManager.getSimOperatorName():null);
    }
    String getSimCountryIso(){
        return trimmed(telephonyManager!=null?telephonyManager.getSimCountryIso():null);
    }
    String getNetworkOperatorName(){
        return trimmed(telephonyManager!=null?telephonyManager.getNetworkOperatorName():null);
    }
    String getNetworkCountryIso(){
        return trimmed(telephonyManager!=null?telephonyManager.getNetworkCountryIso():null);
    }
    String getMmsUserAgent(){
        return trimmed(telephonyManager!=null?telephonyManager.getMmsUserAgent():null);
    }
    String getMmsUaProfUrl(){
        return trimmed(telephonyManager!=null?telephonyManager.getMmsUAProfUrl():null);
    }
    int getSimCount(){
        // Zero below Android M or without telephony. From R on, getActiveModemCount is used, and
        // from M through Q, getPhoneCount.
        return telephonyManager!=null&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R?
                        telephonyManager.getActiveModemCount():telephonyManager.getPhoneCount()):0;
    }
    boolean isNetworkRoaming() {
        // False when telephony is unavailable.
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }
    @SuppressWarnings("UnusedReturnValue")
    @SuppressLint("MissingPermission")
    void initManagers() {
        // Services are fetched only once the SDK is initialized. Otherwise the fields keep their
        // previous values, which are null on first use, and the snapshots below fall back to
        // defaults.
        if (PayControlSdk.isInitialized()) {
            PermissionChecker checker = new PermissionChecker(PayControlSdk.getContext());
            wifiManager  = (WifiManager) PayControlSdk.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WifiInfo is captured only with ACCESS_WIFI_STATE, so without it the IP, the SSID and
            // the pre-M MAC come out empty.
            if (wifiManager!=null&&checker.hasPermission(Manifest.permission.ACCESS_WIFI_STATE))
                wifiInfo = wifiManager.getConnectionInfo();
            if (checker.hasPermission(Manifest.permission.READ_PHONE_STATE))
                telephonyManager = (TelephonyManager) PayControlSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Either location permission is enough to obtain the manager. A null manager makes
            // startUpdates log and return.
            if (checker.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    || checker.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                locationManager = (LocationManager) PayControlSdk.getContext().getSystemService(Context.LOCATION_SERVICE);
            activityManager = (ActivityManager) PayControlSdk.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            windowManager = (WindowManager) PayControlSdk.getContext().getSystemService(Context.WINDOW_SERVICE);
            SensorManager sensorManager = (SensorManager) PayControlSdk.getContext().getSystemService(Context.SENSOR_SERVICE);
            // The accelerometer is the only sensor inspected. Its absence leaves sensor null and
            // hasSensor false.
            if (sensorManager != null)
                if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        // The snapshots must be built after the managers are assigned, because their constructors
        // read those fields through the getters. Each call replaces all six with fresh values.
        sensorInfo = new SensorInfo(this);
        simInfo = new SimData(this);
        wifiData = new WifiData(this);
        deviceData = new DeviceData(this);
        appData = new AppData(this);
        memoryData = new MemoryData(this);
        // Registers the tracker for updates on every call, which includes each cache miss in
        // getDeviceInfo. stopLocationUpdates removes the registration.
        locationTracker.startUpdates(locationManager);
    }
    @SuppressWarnings("deprecation")
    int getScreenHeight(){
        // Zero when no WindowManager was obtained. Otherwise it is the default display's height
        // from the deprecated getSize call.
        int screenHeight = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        }
        return screenHeight;
    }
    @SuppressWarnings("deprecation")
    int getScreenWidth(){
        // Same steps as getScreenHeight, but it keeps the x dimension of the default display.
        int screenWidth = 0;
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth;
    }
    float getScaledDensity(){
        // scaledDensity is the display density factor scaled by the user's font size setting.
        return PayControlSdk.getContext().getResources().getDisplayMetrics().scaledDensity;
    }
    float getSensorMinDelay(){
        // Sensor.getMinDelay gives microseconds between events, widened here to float. It is zero
        // without an accelerometer.
        return sensor!=null?sensor.getMinDelay():0;
    }
    String getDensityBucket(){
        // Null without a context. Otherwise densityDpi maps to its bucket name, e.g. 480 dpi gives
        // "xxhdpi". 420 and 560 are reported as the bare numbers, and any other value as "other".
        if (PayControlSdk.getContext()==null) return null;
        switch(PayControlSdk.getContext().getResources().getDisplayMetrics().densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                return trimmed("ldpi");
            case DisplayMetrics.DENSITY_MEDIUM:
                return trimmed("mdpi");
            case DisplayMetrics.DENSITY_HIGH:
                return trimmed("hdpi");
            case DisplayMetrics.DENSITY_XHIGH:
                return trimmed("xhdpi");
            case DisplayMetrics.DENSITY_420:
                return trimmed("420");
            case DisplayMetrics.DENSITY_XXHIGH:
                return trimmed("xxhdpi");
            case DisplayMetrics.DENSITY_560:
                return trimmed("560");
            case DisplayMetrics.DENSITY_XXXHIGH:
                return trimmed("xxxhdpi");
            default: return trimmed("other");
        }
    }
    String getAppPackageName () {
        return trimmed(PayControlSdk.getContext().getPackageName());
    }
    String getAppName(){
        // Null without a context or package manager. A missing package record gives an empty label
        // instead.
        if (PayControlSdk.getContext() == null) return null;
        PackageManager packageManager = PayControlSdk.getContext().getPackageManager();
        if (packageManager==null) return null;
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(PayControlSdk.getContext().getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
            applicationInfo = null;
        }
        return trimmed((String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : ""));
    }
    int getAppVersionCode(){
        int versionCode;
        try {
            // Any failure, including a missing context or package record, results in 0.
            versionCode =PayControlSdk.getContext().getPackageManager().getPackageInfo(PayControlSdk.getContext().getPackageName(), 0).versionCode;
        }
        catch (Exception ignored) {
            versionCode = 0;
        }
        return versionCode;
    }
    String getAppVersionName(){
        String versionName;
        try {
            // Failures are logged and reported as an empty string.
            versionName = PayControlSdk.getContext().getPackageManager().getPackageInfo(PayControlSdk.getContext().getPackageName(), 0).versionName;
            return trimmed(versionName);
        }
        catch (Exception e){
            PcLogger.error("DeviceInfo","Caught exception while trying to get app version",e);
        }
        return "";
    }
    String getWifiSsid() {
        // SSIDs come back wrapped in double quotes when they decode as UTF-8, so every quote
        // character is removed. For example, "Home" wrapped in quotes becomes Home.
        return trimmed(wifiManager!=null&&wifiInfo!=null?wifiInfo.getSSID():null).replaceAll("\"","");
    }
    String getBoard () {
        return trimmed(android.os.Build.BOARD);
    }
    String getBootloader () {
        return trimmed(android.os.Build.BOOTLOADER);
    }
    String getBrand () {
        return trimmed(android.os.Build.BRAND);
    }
    String getBuildHost () {
        return trimmed(android.os.Build.HOST);
    }
    long getBuildTime () {
        return android.os.Build.TIME;
    }
    String getBuildUser () {
        return trimmed(android.os.Build.USER);
    }
    String getDisplayVersion () {
        return trimmed(android.os.Build.DISPLAY);
    }
    String getProduct () {
        return trimmed(android.os.Build.PRODUCT);
    }
    String getHardware () {
        return trimmed(android.os.Build.HARDWARE);
    }
    String getFingerprint () {
        return trimmed(android.os.Build.FINGERPRINT);
    }
    String getRadioVersion () {
        // getRadioVersion may return null, and trimmed turns that into an empty string.
        return trimmed(android.os.Build.getRadioVersion());
    }
    String getSensorName(){
        return trimmed(sensor!=null?sensor.getName():null);
    }
    float getSensorMaxRange(){
        return sensor!=null?sensor.getMaximumRange():0;
    }
    float getSensorResolution(){
        return sensor!=null?sensor.getResolution():0;
    }
    /**
     * Accelerometer details copied from the parent's getters at construction. toJson leaves out
     * the available flag, and getDeviceInfo checks that flag itself to pick between this object
     * and an empty one.
     */
    static class SensorInfo{
        String name, vendor;
        int version, type;
        float minDelay, maxRange, resolution;
        boolean available;
        JSONObject toJson(){
            JSONObject obj;
            try {
                obj = new JSONObject();
                obj.put("name", name);
                obj.put("vendor", vendor);
                obj.put("version", version);
                obj.put("type", type);
                obj.put("maxRange", maxRange);
                obj.put("minDelay", minDelay);
                obj.put("resolution", resolution);
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Sensor",e);
                // On failure the method returns null, and getDeviceInfo passes it on unchanged.
                obj = null;
            }
            return obj;
        }
        SensorInfo(DeviceInfo parent){
            this.available = parent.hasSensor();
            this.name = parent.getSensorName();
            this.vendor = parent.getSensorVendor();
            this.version = parent.getSensorVersion();
            this.type = parent.getSensorType();
            this.resolution = parent.getSensorResolution();
            this.minDelay = parent.getSensorMinDelay();
            this.maxRange = parent.getSensorMaxRange();
        }
    }
    /**
     * Wi-Fi and user-agent values captured at construction. The MAC address is collected for every
     * API version but emitted only for old ones.
     */
    static class WifiData{
        String localIp, ssid, userAgent, macAddress;
        JSONObject toJson(int apiVersion){
            JSONObject obj;
            try{
                obj = new JSONObject();
                if (isOldApi(apiVersion)) obj.put("macAddress", macAddress);
                obj.put("localIp",localIp);
                obj.put("SSID",ssid);
                obj.put("userAgent",userAgent);
            } catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while composing JSON for object of class Wifi",e);
                obj = null;
            }
            return obj;
        }
        WifiData(DeviceInfo parent){
            this.localIp = parent.getLocalIpAddress();
            this.ssid = parent.getWifiSsid();
            this.userAgent = parent.getUserAgent();
            this.macAddress = parent.getMacAddress();
        }
    }
    /**
     * Added to the payload only when hasMask8 is set in the user flags. Old API versions also
     * receive IMSI, simSerial and imei keys, always as empty strings, and roaming is encoded as 1
     * or 0.
     */
    static class SimData{
        String phoneType, networkOperatorName, simOperatorName, networkCountryIso,
               simCountryIso, mmsAgent, mmsUrl;
        boolean roaming;
        int simCount;
        JSONObject toJson(int apiVersion){
            JSONObject obj;
            try{
                obj = new JSONObject();
                if (isOldApi(apiVersion)) obj.put("IMSI","");
                obj.put("phoneType",phoneType);
                obj.put("networkOperatorName",networkOperatorName);
                obj.put("simOperatorName",simOperatorName);
                obj.put("simCountryIso",simCountryIso);
                obj.put("networkCountryIso",networkCountryIso);
                obj.put("simCount",simCount);
                if (isOldApi(apiVersion)) obj.put("simSerial","");
                obj.put("roaming",roaming?1:0);
                obj.put("mmsAgent",mmsAgent);
                obj.put("mmsUrl",mmsUrl);
                if (isOldApi(apiVersion)) obj.put("imei","");
            } catch (Exception e){
                PcLogger.error("DeviceInfo","Cannot convert SIM info to JSON",e);
                obj = null;
            }
            return obj;
        }
        SimData(DeviceInfo parent){
            this.phoneType = parent.getPhoneType();
            this.networkOperatorName = parent.getNetworkOperatorName();
            this.simOperatorName = parent.getSimOperatorName();
            this.roaming = parent.isNetworkRoaming();
            this.networkCountryIso = parent.getNetworkCountryIso();
            this.simCountryIso = parent.getSimCountryIso();
            this.simCount = parent.getSimCount();
            this.mmsAgent = parent.getMmsUserAgent();
            this.mmsUrl = parent.getMmsUaProfUrl();
        }
    }
    /**
     * RAM and storage totals in bytes, serialized as strings. toJson carries all four values for
     * old API versions. Newer versions split them: toJsonInternal goes under the top-level memory
     * key, and toJsonExternal goes inside the nested Android object.
     */
    static class MemoryData{
        JSONObject toJsonExternal(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("hasExternalSDCard", hasExternalSd ?1:0);
                obj.put("totalExternalMemorySize", String.valueOf(externalSize));
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Memory",e);
                obj = null;
            }
            return obj;
        }
        JSONObject toJsonInternal(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("totalRAM", String.valueOf(totalRam));
                obj.put("totalInternalMemorySize",String.valueOf(internalSize));
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Memory",e);
                obj = null;
            }
            return obj;
        }
        JSONObject toJson(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("hasExternalSDCard", hasExternalSd ?1:0);
                obj.put("totalRAM", String.valueOf(totalRam));
                obj.put("totalInternalMemorySize",String.valueOf(internalSize));
                obj.put("totalExternalMemorySize", String.valueOf(externalSize));
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while creating JSON for object of class Memory",e);
                obj = null;
            }
            return obj;
        }
        boolean hasExternalSd;
        long totalRam, internalSize, externalSize;
        MemoryData(DeviceInfo parent){
            // External size is zero when storage is not mounted, matching hasExternalSd.
            this.hasExternalSd = parent.isExternalStorageMounted();
            this.totalRam = parent.getTotalRam();
            this.internalSize = parent.getInternalStorageSize();
            this.externalSize = parent.getExternalStorageSize();
        }
    }
    /**
     * Build, display, locale, default apps, certificates, root state and CPU data, all collected
     * once in the constructor. There are three renderings: toJsonLegacy for old API versions, and
     * for newer ones toJsonCompact at the top level plus toJson inside the Android object.
     */
    protected static class DeviceData{
        JSONObject toJson(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("defaultBrowser",defaultBrowser);
                obj.put("densityDpi",String.valueOf(screenDensityDpi));
                obj.put("deviceID",deviceId);
                obj.put("buildID", buildId);
                obj.put("scaledDensity", scaledDensity);
                obj.put("sysAvailableFeatures", availableFeatures);
                obj.put("sysSharedLibraryNames", sharedLibraries);
                obj.put("fingerprint", fingerprint);
                obj.put("hardware", hardware);
                obj.put("radioVersion", radioVersion);
                obj.put("device", device);
                obj.put("board", board);
                obj.put("displayVersion", displayVersion);
                obj.put("buildUser", buildUser);
                obj.put("buildHost", buildHost);
                obj.put("buildBrand", brand);
                obj.put("buildTime", buildTime);
                obj.put("buildVersionCodeName", codename);
                obj.put("bootloader", bootloader);
                obj.put("defaultSms",defaultSms);
                obj.put("cpu",cpu);
                obj.put("certificates",certificates);
                obj.put("releaseBuildVersion",releaseVersion);
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while constructing JSON for object Device",e);
                obj = null;
            }
            return obj;
        }
        JSONObject toJsonLegacy(int apiVersion){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("releaseBuildVersion",releaseVersion);
                obj.put("buildVersionCodeName",codename);
                obj.put("manufacturer",manufacturer);
                obj.put("model",model);
                obj.put("name",name);
                obj.put("product",product);
                obj.put("fingerprint",fingerprint);
                obj.put("hardware",hardware);
                obj.put("radioVersion", radioVersion);
                obj.put("device",device);
                obj.put("deviceID",deviceId);
                obj.put("board",board);
                obj.put("displayVersion",displayVersion);
                obj.put("buildBrand",brand);
                obj.put("buildHost",buildHost);
                obj.put("buildTime",buildTime);
                obj.put("buildUser",buildUser);
                // serial is always sent as an empty string.
                obj.put("serial","");
                obj.put("osVersion",osVersion);
                obj.put("sdkVersion",sdkVersion);
                obj.put("bootloader",bootloader);
                obj.put("screenDensity",screenDensity);
                obj.put("screenHeight",screenHeight);
                obj.put("screenWidth",screenWidth);
                obj.put("simulator",simulator?1:0);
                obj.put("timeZone",timeZone);
                obj.put("locale",locale);
                obj.put("defaultBrowser",defaultBrowser);
                obj.put("defaultSms",defaultSms);
                obj.put("cpu",cpu);
                obj.put("root",root?1:0);
                // Versions 3 to 6 take the certificate array as objects. Versions 1 and 2 get the
                // string form built below.
                if (apiVersion >2) obj.put("certificates",certificates);
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Caught exception while constructing JSON for object Device",e);
                return null;
            }
            // For version 2 or lower, each certificate becomes one string of issuer DN, newline,
            // subject DN, e.g. "CN=A" and "CN=B" give "CN=A\nCN=B". If conversion fails the key
            // falls back to an empty array, and if even that fails the whole object becomes null.
            if (apiVersion <=2) try{
                if (certificates!=null) {
                    JSONArray certificateList = new JSONArray();
                    for(int i=0;i<certificates.length();i++){
                        JSONObject certObj = certificates.getJSONObject(i);
                        certificateList.put(certObj.getString("issuerDn")+"\n"+certObj.getString("subjectDn"));
                    }
                    obj.put("certificates",certificateList);
                }
                else obj.put("certificates",new JSONArray());
            }
            catch (Exception e){
                try {
                    PcLogger.error("DeviceInfo", "Failed to convert certificates to old-style JSON", e);
                    obj.put("certificates",new JSONArray());
                }
                catch (Exception ex){
                    obj = null;
                    PcLogger.error("DeviceInfo","Caught exception while constructing JSON for object Device",ex);
                }
            }
            return obj;
        }
        JSONObject toJsonCompact(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("locale", locale);
                obj.put("manufacturer", manufacturer);
                obj.put("product", product);
                obj.put("model", model);
                obj.put("name", name);
                obj.put("osVersion", osVersion);
                obj.put("root",root?1:0);
                obj.put("screenHeight", screenHeight);
                obj.put("screenWidth", screenWidth);
                obj.put("timeZone", timeZone);
                obj.put("sdkVersion", sdkVersion);
                // Here screenDensity holds the numeric scale from getDensityScale, whereas the
                // legacy layout puts the bucket name under the same key.
                obj.put("screenDensity", densityScale);
                obj.put("simulator",simulator?1:0);
            }
            catch (Exception e){
                obj = null;
                PcLogger.error("DeviceInfo","Caught exception while constructing JSON for object Device",e);
            }
            return obj;
        }
        String board, brand, buildHost, buildUser, bootloader, buildId, codename,
                defaultBrowser, defaultSms, deviceId, manufacturer, model, name, osVersion, product,
                screenDensity, densityScale, fingerprint, hardware, radioVersion, availableFeatures,
                sharedLibraries, device, releaseVersion, timeZone, locale, displayVersion, cpu;
        JSONArray certificates;
        int screenDensityDpi, screenHeight, screenWidth, sdkVersion;
        long buildTime;
        float scaledDensity;
        boolean root, simulator;
        DeviceData(DeviceInfo parent){
            this.releaseVersion = parent.getReleaseVersion();
            this.codename = parent.getBuildCodename();
            this.manufacturer = parent.getManufacturer();
            this.model = parent.getModel();
            // The device name is taken from the Bluetooth adapter and is empty when it cannot be
            // read.
            this.name = parent.getBluetoothName();
            this.product = parent.getProduct();
            this.fingerprint = parent.getFingerprint();
            this.hardware = parent.getHardware();
            this.radioVersion = parent.getRadioVersion();
            this.device = parent.getDevice();
            this.deviceId = parent.getAndroidId();
            this.buildId = parent.getBuildId();
            this.board = parent.getBoard();
            this.displayVersion = parent.getDisplayVersion();
            this.brand = parent.getBrand();
            this.buildHost = parent.getBuildHost();
            this.buildTime = parent.getBuildTime();
            this.buildUser = parent.getBuildUser();
            this.osVersion = parent.getOsVersion();
            this.sdkVersion = parent.getSdkVersion();
            this.densityScale = parent.getDensityScale();
            this.screenDensity = parent.getDensityBucket();
            this.screenDensityDpi = parent.getScreenDensityDpi();
            this.scaledDensity = parent.getScaledDensity();
            this.sharedLibraries = parent.getSharedLibraries();
            this.availableFeatures = parent.getSystemFeatures();
            this.screenHeight = parent.getScreenHeight();
            this.screenWidth = parent.getScreenWidth();
            this.simulator = parent.isEmulator();
            this.bootloader = parent.getBootloader();
            this.timeZone = parent.getTimeZoneId();
            this.locale = parent.getLocale();
            this.defaultBrowser = parent.getDefaultBrowser();
            this.defaultSms = parent.getDefaultSmsApp();
            this.certificates = parent.getInstalledCertificates();
            this.root = parent.isRooted();
            // CPU entries are joined as key=value pairs separated by semicolons. The counter is
            // compared with the map size so the last pair gets no separator. Order follows HashMap
            // iteration, e.g. two entries may give "Hardware=X;processor=7".
            HashMap<String, String> cpuInfo = parent.getCpuInfo();
            int cpuCount = 0;
            StringBuilder cpuStringBuilder = new StringBuilder();
            for (String key: cpuInfo.keySet()){
                cpuStringBuilder.append(key).append("=").append(cpuInfo.get(key));
                cpuCount++;
                if (cpuCount<cpuInfo.size()) cpuStringBuilder.append(";");
            }
            this.cpu = cpuStringBuilder.toString();
        }
    }
    /**
     * Version, package and label of the host app. versionCode is boxed and is 0 when the lookup
     * fails.
     */
    protected static class AppData{
        JSONObject toJson(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                obj.put("appVersionName",versionName);
                obj.put("appVersionCode",versionCode);
                obj.put("packageName",packageName);
                obj.put("appName",appName);
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Cannot convert app data to JSON",e);
                obj = null;
            }
            return obj;
        }
        String versionName, packageName, appName;
        Integer versionCode;
        AppData(DeviceInfo parent){
            this.versionName = parent.getAppVersionName();
            this.versionCode = parent.getAppVersionCode();
            this.packageName = parent.getAppPackageName();
            this.appName = parent.getAppName();
        }
    }
    /**
     * Keeps the best location seen so far. startUpdates seeds it from the last known fix and
     * registers for updates. onLocationChanged then replaces the stored fix only when
     * isBetterLocation prefers the new one. toJson reports the stored values, which are zeros
     * until a fix arrives.
     */
    static class LocationTracker implements LocationListener {
        JSONObject toJson(){
            JSONObject obj;
            try{
                obj = new JSONObject();
                // Locale.US keeps a dot as the decimal separator whatever the device locale.
                // Accuracy gets two decimals and coordinates get seven, e.g. an accuracy of 10.5
                // becomes "10.50".
                obj.put("accuracy",String.format(Locale.US,"%.2f",accuracy));
                obj.put("latitude",String.format(Locale.US,"%.7f",latitude));
                obj.put("longitude",String.format(Locale.US,"%.7f",longitude));
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Cannot convert location to JSON",e);
                obj = null;
            }
            return obj;
        }
        double latitude=0, longitude=0, accuracy=0;
        void startUpdates(LocationManager locationManager){
            if (locationManager==null) {
                PcLogger.errorMessage("DeviceInfo","Location manager is null, most likely that neither COARSE nor FINE location permitted");
                return;
            }
            // Accuracy, latitude and longitude from the last known fix. Zeros here mean nothing
            // new was read.
            Double[] locationValues = new Double[] {0D,0D,0D};
            try {
                String provider;
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Asks for the best enabled provider that meets fine accuracy. When none
                // qualifies, the passive provider is used.
                provider = locationManager.getBestProvider(criteria, true);
                if (provider==null) provider = LocationManager.PASSIVE_PROVIDER;
                PcLogger.debug("DeviceInfo","Best provider defined: "+provider);
                Location currentLocation = locationManager.getLastKnownLocation(provider);
                // When the chosen provider has no cached fix, one step down is tried: GPS to
                // network, or network to passive. A passive provider is simply asked again.
                if (currentLocation==null) {
                    PcLogger.debug("DeviceInfo","Immediate location from "+provider+" is null");
                    if (provider.equals(LocationManager.GPS_PROVIDER)) provider = LocationManager.NETWORK_PROVIDER;
                    else if (provider.equals(LocationManager.NETWORK_PROVIDER)) provider = LocationManager.PASSIVE_PROVIDER;
                    currentLocation = locationManager.getLastKnownLocation(provider);
                }
                // A second lookup that also returns null makes isBetterLocation false, so the
                // stored values are kept.
                if (isBetterLocation(currentLocation,lastLocation)){
                    lastLocation = currentLocation;
                    locationValues[0] = (double) currentLocation.getAccuracy();
                    locationValues[1] = currentLocation.getLatitude();
                    locationValues[2] = currentLocation.getLongitude();
                    PcLogger.debug("DeviceInfo","Last known location from "+provider+" is saved: "+locationValues[0]+";"+locationValues[1]+";"+locationValues[2]);
                }
                else PcLogger.debug("DeviceInfo","Last known location from "+provider+" is worse than existing");
                PcLogger.debug("DeviceInfo",provider+" will be used to receive location updates");
                // Callbacks arrive on the main looper, with a minimum interval of five minutes
                // (300000 ms) and a minimum distance of 100 meters.
                locationManager.requestLocationUpdates(provider, 5 * 60 * 1000,
                        100, this, Looper.getMainLooper());
            }
            catch (Exception e){
                PcLogger.error("DeviceInfo","Cannot get location data",e);
            }
            // keep previous values where no new ones were read
            accuracy = locationValues[0]!=0?locationValues[0]:accuracy;
            // A coordinate of exactly zero is treated as "not read" and cannot replace a stored
            // value.
            latitude = locationValues[1]!=0?locationValues[1]:latitude;
            longitude = locationValues[2]!=0?locationValues[2]:longitude;
        }
        Location lastLocation = null;
        boolean isBetterLocation(Location location, Location currentBestLocation) {
            // With either fix missing, a present new fix wins and a missing one loses.
            if (currentBestLocation == null || location == null) return location!=null;
            long twoMinutes;
            int accuracyDelta;
            // Check whether the new location fix is newer or older
            // Two minutes
            twoMinutes = 1000 * 60 * 2;
            // A fix more than two minutes newer always wins, and one more than two minutes older
            // always loses, whatever its accuracy.
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > twoMinutes;
            boolean isSignificantlyOlder = timeDelta < -twoMinutes;
            boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            }
            // Check whether the new location fix is more or less accurate
            accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;
            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
        }
        /**
         * Two null providers count as the same.
         */
        boolean isSameProvider(String provider1, String provider2) {
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }
        @Override
        public void onLocationChanged(Location location) {
            // Only a fix that beats the stored one replaces it, so a worse update leaves all three
            // values unchanged.
            if (isBetterLocation(location,lastLocation)) {
                lastLocation = location;
                accuracy = location.getAccuracy();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                PcLogger.debug("DeviceInfo","Location from "+location.getProvider()+" updated: "+accuracy+";"+latitude+";"+longitude);
            }
            else PcLogger.debug("DeviceInfo","Location from "+location.getProvider()+" is not better than existing one");
        }
        /**
         * Status changes are ignored. Only the location and enable or disable callbacks act.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override
        public void onProviderEnabled(String provider) {
            PcLogger.debug("DeviceInfo",provider+" is now available for location updates");
        }
        @Override
        public void onProviderDisabled(String provider) {
            PcLogger.debug("DeviceInfo",provider+" is now not available for location updates");
        }
    }
    boolean hasSensor(){
        return sensor!=null;
    }
    int getSensorVersion(){
        return sensor!=null?sensor.getVersion():0;
    }
    int getSensorType(){
        return sensor!=null?sensor.getType():0;
    }
    /**
     * Only the language code, such as "en", is reported. A missing context gives an empty string.
     */
    String getLocale(){
        return trimmed(PayControlSdk.getContext()!=null?PayControlSdk.getContext().getResources().getConfiguration().locale.getLanguage():null);
    }
    String getModel () {
        return trimmed(android.os.Build.MODEL);
    }
    String getManufacturer () {
        return trimmed(android.os.Build.MANUFACTURER);
    }
    String getDevice () {
    return trimmed(android.os.Build.DEVICE);
    }
    String getBuildId () {
        return android.os.Build.ID;
    }
    String getBuildCodename () {
        return trimmed(android.os.Build.VERSION.CODENAME);
    }
    @SuppressLint("HardwareIds")
    String getAndroidId() {
        // Any failure reading the secure setting is swallowed and yields an empty string.
        String id = null;
        try {
            id = (PayControlSdk.getContext() != null) ?
                    Settings.Secure.getString(PayControlSdk.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        }
        catch (Exception ignored){}
        return trimmed(id);
    }
    String getDefaultSmsApp(){
        // Resolves a plain-text SEND intent, pinned to the default SMS package when one is
        // reported. Without a default, the result is the package of whichever activity the system
        // resolves for sharing text.
        String defaultSmsApp = null;
        if (PayControlSdk.getContext() != null) {
            String defaultPackage = Telephony.Sms.getDefaultSmsPackage(PayControlSdk.getContext());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "content");
            if (defaultPackage != null)
                sendIntent.setPackage(defaultPackage);
            ResolveInfo resolveInfo = PayControlSdk.getContext().getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null)
                defaultSmsApp = resolveInfo.activityInfo.packageName;
        }
        return trimmed(defaultSmsApp);
    }
    String getDefaultBrowser(){
        String defaultBrowser = null;
        if (PayControlSdk.getContext()!=null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo resolveInfo = PayControlSdk.getContext().getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            defaultBrowser = (resolveInfo != null) ? resolveInfo.activityInfo.packageName : null;
        }
        return trimmed(defaultBrowser);
    }
    @SuppressWarnings("deprecation")
    int getSdkVersion () {
        return android.os.Build.VERSION.SDK_INT;
    }
    String getDensityScale () {
        // Scale relative to the 160 dpi baseline, as a string, e.g. 480 dpi gives "3.0". It is an
        // empty string without a context.
        return PayControlSdk.getContext()==null?"":String.valueOf((PayControlSdk.getContext().getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT));
    }
    int getScreenDensityDpi () {
        return PayControlSdk.getContext().getResources().getDisplayMetrics().densityDpi;
    }
    @SuppressLint("HardwareIds")
    String getWifiMacAddress() {
        // Empty without Wi-Fi state permission. getMacAddress calls this only below Android M.
        String mac = null;
        if (wifiManager!=null && wifiInfo!=null)
            mac = wifiInfo.getMacAddress();
        return trimmed(mac);
    }
    String getUserAgent(){
        String result = null;
        if (PayControlSdk.getContext()!=null) {
            String httpAgent = System.getProperty("http.agent");
            // Joins the WebView default user agent and the http.agent system property with a
            // double underscore. An unset property appears as the text null.
            result = WebSettings.getDefaultUserAgent(PayControlSdk.getContext()) + "__" + httpAgent;
        }
            return trimmed(result);
    }
    String getInterfaceMacAddress() {
        String mac = null;
        try {
            // Walks every interface and formats each non-empty hardware address as colon-separated
            // uppercase hex, e.g. bytes 0x1A 0x2B give "1A:2B". Only the interface named wlan0 is
            // kept, and without one the result is empty.
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null || macBytes.length==0) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Drops the trailing colon left by the loop.
                    res1.deleteCharAt(res1.length() - 1);
                }
                String currentMac = res1.toString();
                if(nif.getName().equals("wlan0")) {
                    mac = currentMac;
                }
            }
        } catch (Exception ignored) { }
        return trimmed(mac);
    }
    /**
     * Gets total internal memory size
     *
     * @return Size in bytes
     */
    long getInternalStorageSize() {
        // Total size of the data partition, computed as block count times block size. For example,
        // 15,000,000 blocks of 4096 bytes give 61,440,000,000 bytes.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getBlockCountLong();
        return availableBlocks * blockSize;
    }
    /**
     * Gets total external (SDCard) memory size
     *
     * @return Size, or 0 if External Memory is not available
     */
    long getExternalStorageSize() {
        // Zero unless external storage is mounted. Otherwise the same total-size calculation runs
        // over the external storage directory.
        if (isExternalStorageMounted()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getBlockCountLong();
            return availableBlocks * blockSize;
        }
        return 0;
    }
    String getBluetoothName(){
        String btName;
        try {
            // From Android S, reading the adapter name needs BLUETOOTH_CONNECT. Without it, or on
            // any exception such as a missing adapter, the result is an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(PayControlSdk.getContext(), Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED) {
                btName = null;
                PcLogger.warning("DeviceInfo","No permission granted to read bluetooth name");
            }
            else btName = ((BluetoothManager)PayControlSdk.getContext().getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getName();
        }
        catch (Exception e){
            PcLogger.error("DeviceInfo","Caught exception wile trying to get device name from bluetooth",e);
            btName = null;
        }
        return btName==null?"":btName;
    }
    /**
     * Snapshots rebuilt by initManagers. They stay null until the first cache miss in
     * getDeviceInfo.
     */
    SensorInfo sensorInfo;
    SimData simInfo;
    WifiData wifiData;
    DeviceData deviceData;
    AppData appData;
    MemoryData memoryData;
    public DeviceInfo(){
        // Each instance starts with its own session and event IDs.
        resetSessionId();
        resetEventId();
    }
    /**
     * One cached payload, keyed by the SIM flag, the location flag and the API version. Other bits
     * of userFlags are not recorded, so flag values that agree on those two masks share an entry.
     */
    static class CacheEntry{
        private final long createdAt;
        private final boolean includesSim;
        private final boolean includesLocation;
        private final int apiVersion;
        private final JSONObject data;
        CacheEntry(JSONObject data, int userFlags, int apiVersion){
            this.data = data;
            this.includesSim = UserFlags.hasMask8(userFlags);
            this.includesLocation = UserFlags.hasMask10(userFlags);
            this.apiVersion = apiVersion;
            // The creation time uses SDK server time, the same clock matches reads for expiry.
            this.createdAt = PayControlSdk.getInstance().getServerTime();
        }
        public JSONObject getData() {
            return data;
        }
        boolean matches(int userFlags, int apiVersion){
            // Entries live ten minutes. An entry created at server time T matches until T + 600000
            // ms and stops matching after that.
            boolean expired = ((this.createdAt+TimeUnit.MINUTES.toMillis(10))< PayControlSdk.getInstance().getServerTime());
            if (expired) return false;
            if (this.apiVersion!=apiVersion) return false;
            else if (UserFlags.hasMask8(userFlags)!=includesSim) return false;
            else return UserFlags.hasMask10(userFlags) == includesLocation;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheEntry that = (CacheEntry) o;
            // Equality and hashCode cover only the SIM flag, the location flag and the API
            // version. Data and creation time are left out, so the set holds at most one entry per
            // combination.
            return includesSim == that.includesSim && includesLocation == that.includesLocation && apiVersion == that.apiVersion ;
        }
        @Override
        public int hashCode() {
            return Objects.hash(includesSim, includesLocation, apiVersion);
        }
    }
    /**
     * Expired entries are not purged. They stay here until a new payload for the same combination
     * replaces them.
     */
    Set<CacheEntry> cacheEntries = new HashSet<>();
    public JSONObject getDeviceInfo(int userFlags, int apiVersion){
        JSONObject info;
        try {
            // A fresh matching entry is returned as the same JSONObject instance, so callers share
            // it with the cache.
            for (CacheEntry entry: cacheEntries) {
                if (entry.matches(userFlags,apiVersion)) {
                    PcLogger.debug("DeviceInfo","Device info returned from cache for flags "+userFlags+" and API version "+apiVersion);
                    return entry.getData();
                }
            }
            // Cache miss: all system data is read again and the snapshots are rebuilt before the
            // payload is composed.
            initManagers();
            info = new JSONObject();
            // Up to version 6, device, sensor and full memory sit at the top level, and SIM joins
            // them when hasMask8 is set. From 7 on, the top level carries osName, compact device
            // and internal memory, while a nested Android object holds full device data, optional
            // SIM, sensor and external memory. app and wifi appear in both layouts, and location
            // is added whenever hasMask10 is set.
            if (!isOldApi(apiVersion)) info.put("osName","Android");
            info.put("device",isOldApi(apiVersion)? deviceData.toJsonLegacy(apiVersion) : deviceData.toJsonCompact());
            // A null from any toJson call leaves its key absent, because JSONObject.put with a
            // null value drops the mapping.
            info.put("app",appData.toJson());
            if (isOldApi(apiVersion)&&UserFlags.hasMask8(userFlags)) info.put("sim",simInfo.toJson(apiVersion));
            info.put("wifi",wifiData.toJson(apiVersion));
            // For these layouts the sensor key is always present, and an empty object is used when
            // no accelerometer exists.
            if (isOldApi(apiVersion)) info.put("sensor",sensorInfo.available ? sensorInfo.toJson() : new JSONObject());
            info.put("memory",isOldApi(apiVersion)? memoryData.toJson() : memoryData.toJsonInternal());
            if (UserFlags.hasMask10(userFlags)) info.put("location",locationTracker.toJson());
            if (!isOldApi(apiVersion)) {
                JSONObject androidObj = new JSONObject();
                androidObj.put("device", deviceData.toJson());
                if (UserFlags.hasMask8(userFlags)) androidObj.put("sim", simInfo.toJson(apiVersion));
                androidObj.put("sensor", sensorInfo.available ? sensorInfo.toJson() : new JSONObject());
                androidObj.put("memory", memoryData.toJsonExternal());
                info.put("Android", androidObj);
            }
            PcLogger.debug("DeviceInfo","device info updated: "+info);
            // Only payloads that were built without error are cached. The exception path below
            // returns null and leaves the cache untouched.
            CacheEntry entry = new CacheEntry(info, userFlags, apiVersion);
            cacheEntries.remove(entry); // equality ignores creation time, so an older entry for the same flags and API version is replaced
            cacheEntries.add(entry);
            PcLogger.debug("DeviceInfo","Device info built from scratch for flags "+userFlags+" and API version "+apiVersion);
        }
        catch (Exception ignored){
            // Any failure, including one inside initManagers, yields null for this call.
            info = null;
        }
        return info;
    }
    public JSONObject getEventInfo(int userFlags){
        JSONObject info;
        try {
            info = new JSONObject();
            // userFlags equal to 3 switches to snake_case key names, and any other value uses
            // eventID and sessionID. device_time is the local clock in milliseconds, not server
            // time.
            info.put(userFlags==3? "device_event_id":"eventID",eventId);
            info.put("device_time", System.currentTimeMillis());
            info.put(userFlags==3? "session_id":"sessionID", sessionId);
            PcLogger.debug("DeviceInfo","   event: "+info);
        }
        catch (Exception ignored){
            info = null;
        }
        return info;
    }
    void setCacheTime(long nowTime){
        // Sets the reference point that renewSessionIfStale measures against.
        this.cacheTime = nowTime;
    }
    void resetSessionId(){
        sessionId = UUID.randomUUID().toString();
    }
    void resetEventId(){
        eventId = UUID.randomUUID().toString();
    }
    void renewSessionIfStale(long nowMillis){
        // Issues a new session ID once at least SyncTimeUtils.timeoutMillis has passed since the
        // last setCacheTime. If cacheTime was never set, the comparison is against zero.
        if (nowMillis -cacheTime >= SyncTimeUtils.timeoutMillis) resetSessionId();
    }
    void stopLocationUpdates(){
        // Removes the tracker from the manager obtained by the last initManagers call. It does
        // nothing when location permission was missing at that call.
        if (locationManager!=null&&locationTracker!=null) locationManager.removeUpdates(locationTracker);
    }
    /**
     * Field initializers run before the constructor body, so the tracker exists before
     * initManagers can call startUpdates on it.
     */
    LocationTracker locationTracker = new LocationTracker();
}
