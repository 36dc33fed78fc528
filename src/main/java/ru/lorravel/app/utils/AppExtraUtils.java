/*
 * Reads values out of a JSON string and applies them. A homepage button title and URL are copied
 * into the SharedData singleton. A username taken from a PCUser's code name is cached in this
 * lazily created singleton for later reads through getUsername. Both paths go through one private
 * parser that strips backslashes and parses JSON, so callers see either a value or null. Logger
 * calls are forwarded to LoggerDefaults.
 */
package ru.lorravel.app.utils;

import org.json.JSONException;
import org.json.JSONObject;

import logging.LoggerDefaults;

import ru.lorravel.app.mvvm.repository.SharedData;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.v5.utils.SdkError;

public class AppExtraUtils implements Logger {
    private static final String HOMEPAGE_BUTTON_TITLE_PARAMETER = "homepage_button_title";
    private static final String HOMEPAGE_BUTTON_URL_PARAMETER = "homepage_button_url";
    private static final String USERNAME_PARAMETER = "username";

    private static AppExtraUtils sInstance;

    /**
     * Null until tryExtractUsername receives a non-null user; each later call overwrites it,
     * possibly with null.
     */
    private String mUsername;

    private AppExtraUtils() {}

    public static AppExtraUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AppExtraUtils();
        }

        return sInstance;
    }

    private void setHomepageButton(String title, String url) {
        SharedData sharedData = SharedData.getInstance();
        sharedData.setAppPropHomepageButtonTitle(title);
        sharedData.setAppPropHomepageButtonLink(url);
    }

    /**
     * Returns null for a null input, a missing key, a JSON null or unparsable text; a parse
     * failure is logged, not thrown.
     */
    private String tryExtractValueByName(String appExtra, String valueName) {
        String value = null;

        if (appExtra == null) {
            return value;
        }

        try {
            // Every backslash is removed before parsing, so escaped text such as
            // {\"username\":\"a\"} parses as {"username":"a"}; backslashes inside values are
            // removed as well.
            JSONObject json = new JSONObject(appExtra.replace("\\", ""));
            if (json.has(valueName) && !json.isNull(valueName)) {
                value = json.getString(valueName);
            }
        }

        catch (JSONException e) {
            e("cannot parse app_extra = " + appExtra, e);
        }

        return value;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * The button is set only when both title and URL are present. If either is missing and the
     * flag is set, both SharedData fields are cleared to null; with the flag unset, the previous
     * values stay.
     */
    public void tryExtractHomepageButton(String appExtra, boolean addEmptyButtonIfNeeded) {
        String buttonTitle = tryExtractValueByName(appExtra, HOMEPAGE_BUTTON_TITLE_PARAMETER);
        String buttonUrl = tryExtractValueByName(appExtra, HOMEPAGE_BUTTON_URL_PARAMETER);

        if (buttonTitle != null && buttonUrl != null) {
            setHomepageButton(buttonTitle, buttonUrl);
        }

        else if (addEmptyButtonIfNeeded) {
            setHomepageButton(null, null);
        }
    }

    /**
     * A null user leaves the cached username untouched.
     */
    public void tryExtractUsername(PCUser user) {
        if (user != null) {
            mUsername = tryExtractValueByName(user.getCodeName(), USERNAME_PARAMETER);
        }
    }

    /**
     * Each Logger method forwards to LoggerDefaults with this instance as the source.
     */
    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void i(String s) {
        LoggerDefaults.i(this, s);
    }

    @Override
    public void mf(String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void ms(String s) {
        LoggerDefaults.ms(this, s);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void v(String s) {
        LoggerDefaults.v(this, s);
    }

    @Override
    public void w(String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void e(String s, Throwable e) {
        LoggerDefaults.e(this, s, e);
    }

    @Override
    public void w(String s, Throwable e) {
        LoggerDefaults.w(this, s, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }

}
