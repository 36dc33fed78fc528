/*
 * Builds the JSON object that describes this device for push registration. It holds the device
 * name, a device id derived from ANDROID_ID, the two push tokens given to the constructor, the
 * push library's device UID and the current time zone offset. Key names come from string
 * resources, read through ResourcesAccessor default methods that also supply the Context, and
 * toString builds the JSON again on each call.
 */
package ru.lorravel.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elvevan.android.push_lite.PushController;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import json.JsonBuilder;

import ru.lorravel.app.R;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

public class PushIdHelper implements ResourcesAccessor {
    /**
     * Both tokens are fixed at construction and written into the JSON unchanged, even when null.
     */
    private final String mFirebasePushToken;
    private final String mEdnaPushToken;

    public PushIdHelper(String ednaPushToken, String firebasePushToken) {
        mEdnaPushToken = ednaPushToken;
        mFirebasePushToken = firebasePushToken;
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The check is case-sensitive: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer))
            return model;
        else
            return String.format("%s %s", manufacturer, model);
    }

    private String getDeviceId() {
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid;

        // An empty ANDROID_ID yields a random UUID, so the value changes on every call; otherwise
        // a name-based UUID stays stable for the same id.
        if (TextUtils.isEmpty(androidId))
            uuid = UUID.randomUUID();
        else
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes());

        return uuid.toString();
    }

    private int getDeviceTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();

        // Converts the offset in effect now, including daylight saving, from milliseconds to
        // seconds; for example, UTC+3 gives 10800000 ms, which becomes 10800.
        return (tz.getOffset(now.getTime()) / 1000);
    }

    public JsonBuilder buildPushIdJson() {
        JsonBuilder res = new JsonBuilder();

        res.put(getString(R.string.description_key_name), getDeviceName());
        res.put(getString(R.string.deviceAddress_key_name), mEdnaPushToken);
        res.put(getString(R.string.deviceToken_key_name), getDeviceId());
        res.put(getString(R.string.deviceUID_key_name), PushController.getInstance(getContext()).getDeviceUid());
        res.put(getString(R.string.pushToken_key_name), mFirebasePushToken);
        // The subscription type key is always present with a null value.
        res.put(getString(R.string.subscriptionType_key_name), null);
        res.putNumber(getString(R.string.timeZoneOffset_key_name), getDeviceTimeZoneOffset());

        return res;
    }

    @NonNull
    @Override
    public String toString() {
        return "PushIdHelper: " + buildPushIdJson();
    }

    /**
     * These overrides pass straight through to the ResourcesAccessor default methods.
     */
    @Override
    public Context getContext() {
        return ResourcesAccessor.super.getContext();
    }

    @Override
    public Resources getResources() {
        return ResourcesAccessor.super.getResources();
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessor.super.isOnline();
    }

    @Override
    public String getString(int id, Object... args) {
        return ResourcesAccessor.super.getString(id, args);
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return ResourcesAccessor.super.getQuantityString(id, quantity);
    }

    @Override
    public float getDimension(int id) {
        return ResourcesAccessor.super.getDimension(id);
    }
}
