/*
 * Lazily builds and caches the library's two Dagger component graphs. The push component is built
 * on top of the lib component, so asking for it first also creates the lib component. Both getters
 * are synchronized on this object, so concurrent first calls build each component only once. Later
 * calls return the cached instance and ignore the context they are passed.
 */
package com.elvevan.android.push_lite.di

import android.content.Context
import com.elvevan.android.push_lite.di.component.DaggerLibComponent
import com.elvevan.android.push_lite.di.component.DaggerPushComponent
import com.elvevan.android.push_lite.di.component.LibComponent
import com.elvevan.android.push_lite.di.component.PushComponent
import com.elvevan.android.push_lite.di.module.DataModule
import com.elvevan.android.push_lite.di.module.HandlerModule
import com.elvevan.android.push_lite.di.module.LibModule
import com.elvevan.android.push_lite.di.module.NetworkModule
import com.elvevan.android.push_lite.di.module.NotificationModule

object DaggerInjector {

    /**
     * The setters are private, so only the getters below assign these fields. Code that reads them
     * directly sees null until the matching getter has run.
     */
    var libComponent: LibComponent? = null
        private set
    var pushComponent: PushComponent? = null
        private set

    @Synchronized
    fun getOrCreateLibComponent(context: Context): LibComponent {
        if (libComponent == null) {
            libComponent = DaggerLibComponent.builder()
                .libModule(LibModule(context.applicationContext))
                .dataModule(DataModule())
                .networkModule(NetworkModule())
                .build()
        }
        return libComponent!!
    }

    @Synchronized
    fun getOrCreatePushComponent(context: Context): PushComponent {
        if (pushComponent == null) {
            pushComponent = DaggerPushComponent.builder()
                .libComponent(getOrCreateLibComponent(context))
                .handlerModule(HandlerModule())
                .notificationModule(NotificationModule())
                .build()
        }
        return pushComponent!!
    }
}
