package com.elvevan.android.push_lite.repo.location;

import com.elvevan.android.push_lite.repo.location.model.Location;

/**
 * Gives the device location that message sync sends when enrichment is on; null when unknown.
 */
public interface LocationProvider {
    Location getLocation();
}
