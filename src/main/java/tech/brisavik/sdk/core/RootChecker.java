/*
 * isRooted ORs three checks into one flag without stopping early and logs the verdict only after
 * setLogging(true); the context supplies the PackageManager for the package check.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a test-keys build, an su binary on the usual paths or an
 * installed root manager.
 */
class RootChecker {
    private static final String[] SU_PATHS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"};
    private static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su"};

    private final Context context;
    private boolean logging;

    RootChecker(Context context) {
        this.context = context;
    }

    void setLogging(boolean logging) {
        this.logging = logging;
    }

    boolean isRooted() {
        // Build.TAGS can be null, so the check guards it before contains.
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            // The |= keeps a true from any earlier check.
            rooted |= new File(path, "su").exists();
        }
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that isn't installed;
                // catching it leaves the flag as it was.
                pm.getPackageInfo(name, 0);
                rooted = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (logging) {
            PcLogger.info("RootChecker", "Rooted: " + rooted);
        }
        return rooted;
    }
}
