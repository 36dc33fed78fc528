package com.elvevan.android.push_lite

import android.content.Context
import com.elvevan.android.push_lite.di.DaggerInjector
import com.elvevan.android.push_lite.repo.location.LocationProvider
import javax.inject.Inject

/**
 * The app's entry to the push SDK. Every instance serves the one IPushController of the SDK's
 * graph, so getInstance may be called wherever a Context is at hand.
 */
class PushController private constructor(context: Context) {

    @Inject
    lateinit var pushController: IPushController

    init {
        DaggerInjector.getOrCreateLibComponent(context).inject(this)
    }

    /** Registers the device with the push server, in the app's main process only. */
    fun init() = pushController.init()

    /** The address the push server gave this device; null until it is registered. */
    val deviceAddress: String? get() = pushController.deviceAddress

    /** This installation's id at the push server. */
    val deviceUid: String get() = pushController.deviceUid

    val version: String get() = pushController.version

    /** Gives the location that message sync sends when messagesEnrichment is on. */
    fun setLocationProvider(locationProvider: LocationProvider?) {
        pushController.locationProvider = locationProvider
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PushController(context)
    }
}
