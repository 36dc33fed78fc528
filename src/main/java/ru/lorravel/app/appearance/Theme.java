/*
 * Builds an in-memory theme from a directory. The directory name becomes the id. theme.json
 * supplies colours, icon and image paths, a display name and two links, and a last_modified file
 * supplies a timestamp. Both Mode objects are first filled with the Colours defaults, so parsed
 * values only overwrite them. The whole load sits in one try block that logs and swallows any
 * failure, so a caller always gets an object, possibly with null strings, null files or a zero
 * timestamp.
 */
package ru.lorravel.app.appearance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import logging.LoggerDefaults;
import resources.ResourcesAccessorKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import ru.lorravel.app.utils.FileSystemUtils;
import ru.lorravel.app.utils.interfaces.Logger;
import ru.lorravel.app.utils.interfaces.ResourcesAccessor;

import tech.brisavik.sdk.v5.utils.SdkError;

public class Theme implements Logger, ResourcesAccessor {
    private String mSystemId;
    private String mName;
    private String mAboutLink;
    private String mFeedbackLink;
    private Mode mLightMode, mDarkMode;
    /**
     * Parsed from last_modified; stays 0 when that step or any earlier one fails.
     */
    private long mLastModified;

    /**
     * Every relative path below, including theme.json, is resolved against data. Steps run in
     * order, and the first uncaught exception skips all later ones: a missing icon "light" key,
     * for instance, throws from getString and leaves image, name, links and timestamp unset. A
     * null data throws before the modes exist, so both mode getters then return null.
     */
    public Theme(File data) {
        try {
            mSystemId = data.getName();
            mLightMode = new Mode();
            mDarkMode = new Mode();

            mLightMode.colours = new HashMap<>();
            mDarkMode.colours = new HashMap<>();

            // Defaults go in before the file is read, so any later failure still leaves an entry
            // for every Colours constant in both maps.
            for (Colours i : Colours.values()) {
                mLightMode.colours.put(i, i.defaultLightValue);
                mDarkMode.colours.put(i, i.defaultDarkValue);
            }

            File jsonFile = new File(data, "theme.json");
            // A missing or empty theme.json ends the load here, and only the id and default
            // colours survive.
            if (!jsonFile.exists())
                throw new FileNotFoundException("Cannot find file with theme json");
            String json = FileSystemUtils.getInstance().readFileFromPath(jsonFile);
            if (json.isEmpty())
                throw new IOException("File with json is empty or cannot be scanned properly");

            i("Theme json: " + json);

            JSONObject jsonObject = new JSONObject(json);

            // Keys inside "colors" must match the enum constant names exactly, e.g. "accentColor";
            // any other keys are ignored.
            if (jsonObject.has("colors") && !jsonObject.isNull("colors")) {
                JSONObject colorJSON = jsonObject.getJSONObject("colors");

                for (Colours i : Colours.values()) {
                    if (colorJSON.has(i.name()) && !colorJSON.isNull(i.name())) {
                        // Each entry is parsed in its own try, so one bad value is logged and
                        // skipped without stopping the rest. Both shades are parsed before either
                        // is stored: with a valid light "#FFFFFF" but an unparseable dark, neither
                        // map changes and both keep their defaults.
                        try {
                            JSONObject c = colorJSON.getJSONObject(i.name());
                            int lightMode = Color.parseColor(c.getString("light"));
                            int darkMode = Color.parseColor(c.getString("dark"));

                            mLightMode.colours.put(i, lightMode);
                            mDarkMode.colours.put(i, darkMode);
                        } catch (Exception e) {
                            e("Could not parse colours from", e);
                        }
                    }
                }
            } else {
                w("No colors found in JSON, staying with defaults");
            }

            // Unlike colours, this block has no inner try. A missing "light" or "dark" key throws
            // and aborts the constructor, while a key naming an absent file only logs a warning
            // and leaves that mode's icon null.
            if (jsonObject.has("icon") && !jsonObject.isNull("icon")) {
                JSONObject iconJSON = jsonObject.getJSONObject("icon");

                String lightPath = iconJSON.getString("light");
                File light = new File(data, lightPath);
                if (light.exists())
                    mLightMode.icon = light;
                else
                    w("No light icon found with given name");

                String darkPath = iconJSON.getString("dark");
                File dark = new File(data, darkPath);
                if (dark.exists())
                    mDarkMode.icon = dark;
                else
                    w("No dark icon found with given name");

            } else {
                w("No icons found in theme");
            }

            // Same pattern as the icon block, but it fills Mode.logo instead of Mode.icon.
            if (jsonObject.has("image") && !jsonObject.isNull("image")) {
                JSONObject imageJSON = jsonObject.getJSONObject("image");

                String lightPath = imageJSON.getString("light");
                File light = new File(data, lightPath);
                if (light.exists())
                    mLightMode.logo = light;
                else
                    w("No light image found with given name");

                String darkPath = imageJSON.getString("dark");
                File dark = new File(data, darkPath);
                if (dark.exists())
                    mDarkMode.logo = dark;
                else
                    w("No dark image found with given name");

            } else {
                w("No images found in theme");
            }

            // The name and both links stay null when their keys are absent or null.
            if (jsonObject.has("themeName") && !jsonObject.isNull("themeName"))
                mName = jsonObject.getString("themeName");
            else
                i("No name set for the theme");

            if (jsonObject.has("about") && !jsonObject.isNull("about"))
                mAboutLink = jsonObject.getString("about");
            else
                i("No link to the page about a system set for the theme");

            if (jsonObject.has("feedback") && !jsonObject.isNull("feedback"))
                mFeedbackLink = jsonObject.getString("feedback");
            else
                i("No link for the feedback set for the theme");

            // The text is trimmed so a trailing newline does not break parsing. Non-numeric
            // content throws NumberFormatException, which the outer catch logs, leaving the
            // timestamp at 0.
            String lm = FileSystemUtils.getInstance().readFileFromPath(new File(data, "last_modified"));
            d("Last modified from the file last_modified: " + lm);
            mLastModified = Long.parseLong(lm.trim());
            d("Parsed last modified: " + mLastModified);

            i("Successfully constructed theme: " + this.toString());

        } catch (Exception e) {
            // Every failure ends here and is only logged, so a partial theme is distinguishable
            // from a complete one only by inspecting its fields.
            e("Caught exception while trying to construct theme", e);
        }
    }

    public String getSystemId() {
        return mSystemId;
    }

    public String getName() {
        return mName;
    }

    public String getAboutLink() {
        return mAboutLink;
    }

    public String getFeedbackLink() {
        return mFeedbackLink;
    }

    public Mode getLightMode() {
        return mLightMode;
    }

    public Mode getDarkMode() {
        return mDarkMode;
    }

    public long getLastModified() {
        return mLastModified;
    }

    @Override
    public String toString() {
        return "Theme{" +
                "mSystemId='" + mSystemId + '\'' +
                ", mName='" + mName + '\'' +
                ", mAboutLink='" + mAboutLink + '\'' +
                ", mFeedbackLink='" + mFeedbackLink + '\'' +
                ", mLightMode=" + mLightMode +
                ", mDarkMode=" + mDarkMode +
                ", mLastModified=" + mLastModified +
                '}';
    }

    // Logger and ResourcesAccessor members delegate to their shared default implementations

    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void e(String s, Throwable e) {
        LoggerDefaults.e(this, s, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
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
    public void w(String s, Throwable e) {
        LoggerDefaults.w(this, s, e);
    }

    /**
     * These accessors are only forwarded; nothing in this class calls them itself.
     */
    @Override
    public Context getContext() {
        return ResourcesAccessorKt.getContext(this);
    }

    @Override
    public float getDimension(int id) {
        return ResourcesAccessorKt.getDimension(this, id);
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return ResourcesAccessorKt.getQuantityString(this, id, quantity);
    }

    @Override
    public Resources getResources() {
        return ResourcesAccessorKt.getResources(this);
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        return ResourcesAccessorKt.getString(this, id, formatArgs);
    }

    @Override
    public boolean isOnline() {
        return ResourcesAccessorKt.isOnline(this);
    }

    /**
     * Each constant holds its fallback colour for light and dark mode, parsed once when the enum
     * is initialised. Only declineButton, error and success differ between the two modes.
     */
    public enum Colours {
        accentColor(Color.parseColor("#202022"), Color.parseColor("#202022")),
        textButton(Color.parseColor("#202022"), Color.parseColor("#202022")),
        accentText(Color.parseColor("#3C3C43"), Color.parseColor("#3C3C43")),
        declineButton(Color.parseColor("#E7E9EB"), Color.parseColor("#CE5A30")),
        barButton(Color.parseColor("#202022"), Color.parseColor("#202022")),
        error(Color.parseColor("#F15045"), Color.parseColor("#CE5A30")),
        success(Color.parseColor("#2FC26E"), Color.parseColor("#61C23A"));

        /**
         * Package-private, and read here only by the Theme constructor to seed the mode maps.
         */
        int defaultLightValue;
        int defaultDarkValue;

        Colours(int defaultLightValue, int defaultDarkValue) {
            this.defaultLightValue = defaultLightValue;
            this.defaultDarkValue = defaultDarkValue;
        }
    }

    /**
     * One mode's icon file, logo file and colour map. The Theme constructor writes the fields
     * directly, so icon and logo stay null unless the named files existed.
     */
    public static class Mode {
        File icon, logo;
        HashMap<Colours, Integer> colours;

        public File getIcon() {
            return icon;
        }

        public File getLogo() {
            return logo;
        }

        /**
         * Returns the stored map itself, so a caller's put or remove changes the colours every
         * other holder of this theme sees.
         */
        public HashMap<Colours, Integer> getColours() {
            return colours;
        }

        @Override
        public String toString() {
            return "Mode{" +
                    "icon=" + icon +
                    ", logo=" + logo +
                    ", colours=" + colours +
                    '}';
        }
    }
}
