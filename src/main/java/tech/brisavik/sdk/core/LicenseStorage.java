package tech.brisavik.sdk.core;

import java.util.List;

/**
 * The licences the SDK holds (the first launch stores a 30-day default). They are valid while any
 * of them is valid until a moment ahead of the device clock.
 */
class LicenseStorage {
    boolean isValid() {
        long now = System.currentTimeMillis() / 1000;
        for (License2 license : PayControlSdk.getInstance().userStore.loadLicenses()) {
            if (license.validUntil > now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the licences and tells whether they are valid now.
     */
    boolean update(List<License2> licenses) {
        return PayControlSdk.getInstance().userStore.saveLicenses(licenses) && isValid();
    }
}
