/*
 * Lazily created singleton that asks the AndroidX BiometricManager, built from the application
 * instance, whether biometric authentication can be used; only a status of 0 counts as available.
 */
package ru.lorravel.app.utils;

import androidx.biometric.BiometricManager;

import ru.lorravel.app.PayControlApplication;

public class BiometryUtils {
    private static BiometryUtils sInstance;

    private BiometryUtils() {}

    public static BiometryUtils getInstance() {
        if (sInstance == null) {
            sInstance = new BiometryUtils();
        }

        return sInstance;
    }

    public boolean isBiometryAvailable() {
        return BiometricManager.from(PayControlApplication.getInstance()).canAuthenticate() == 0;
    }

}
