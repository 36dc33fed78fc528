/*
 * A device position as a plain latitude and longitude pair.
 */
package com.elvevan.android.push_lite.repo.location.model

data class Location(val latitude: Double, val longitude: Double)
