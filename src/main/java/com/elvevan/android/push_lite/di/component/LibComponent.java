/*
 * Declares what the push SDK's main Dagger graph hands out. Its provision methods return the
 * shared configuration, context, stores, network manager and repository, and its inject methods
 * fill the @Inject fields of each listed class through that class's _MembersInjector. The two id
 * stores share the type IdsStorage and differ only by the method that returns them.
 */
package com.elvevan.android.push_lite.di.component;

import android.content.Context;

import com.elvevan.android.push_lite.MessageReadWorker;
import com.elvevan.android.push_lite.MessageReceiverWorker;
import com.elvevan.android.push_lite.NotificationHandlingActivity;
import com.elvevan.android.push_lite.PushController;
import com.elvevan.android.push_lite.RegistrationWorker;
import com.elvevan.android.push_lite.event.PushSettingsManager;
import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.config.proxy.LiteProxyConfiguration;
import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

/**
 * The SDK's singleton graph (LibModule, ConfigModule, NetworkModule, DataModule, ImageModule),
 * built by DaggerLibComponent.
 */
public interface LibComponent {
    Configuration configuration();

    Context context();

    ImageDownloaderRepo imageDownloader();

    /** The store of processed message ids. */
    IdsStorage pendingProcessedStore();

    /** The store of message ids waiting for a sync. */
    IdsStorage pendingProcessingStore();

    PreferenceStore preferenceStore();

    PushNetworkManager pushNetworkManager();

    PushRepo pushRepo();

    /**
     * PushSettingsManager's own fields are filled by PushComponent, not here.
     */
    PushSettingsManager settingsManager();

    /**
     * PushController's init block calls this, so every PushController instance receives the
     * graph's IPushController. PushSenderWorker and LiteProxyDispatcher are injected by
     * PushComponent instead.
     */
    void inject(PushController pushController);

    void inject(LiteProxyConfiguration liteProxyConfiguration);

    void inject(RegistrationWorker registrationWorker);

    void inject(MessageReceiverWorker messageReceiverWorker);

    void inject(MessageReadWorker messageReadWorker);

    void inject(NotificationHandlingActivity notificationHandlingActivity);
}
