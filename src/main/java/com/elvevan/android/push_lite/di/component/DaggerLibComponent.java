/*
 * Builds and holds the library's shared objects (context, configuration, stores, network, image
 * loading, push repo and controller) and hands them out or injects them into workers, an activity
 * and other classes. Each provider is created once in initialize, in dependency order, and each is
 * wrapped by DoubleCheck so it builds its object on the first get and returns that same object
 * afterwards. Every accessor and inject method reads from these providers, so all consumers of one
 * component instance share the same objects. A DaggerPushComponent can draw its context,
 * configuration, settings manager, image downloader and stores from this component.
 */
package com.elvevan.android.push_lite.di.component;

import android.content.Context;

import com.elvevan.android.push_lite.IPushController;
import com.elvevan.android.push_lite.MessageReadWorker;
import com.elvevan.android.push_lite.MessageReadWorker_MembersInjector;
import com.elvevan.android.push_lite.MessageReceiverWorker;
import com.elvevan.android.push_lite.MessageReceiverWorker_MembersInjector;
import com.elvevan.android.push_lite.NotificationHandlingActivity;
import com.elvevan.android.push_lite.NotificationHandlingActivity_MembersInjector;
import com.elvevan.android.push_lite.PushController;
import com.elvevan.android.push_lite.PushController_MembersInjector;
import com.elvevan.android.push_lite.RegistrationWorker;
import com.elvevan.android.push_lite.RegistrationWorker_MembersInjector;
import com.elvevan.android.push_lite.di.module.ConfigModule;
import com.elvevan.android.push_lite.di.module.ConfigModule_ProvideConfigurationFactory;
import com.elvevan.android.push_lite.di.module.ConfigModule_ProvideSettingsManagerFactory;
import com.elvevan.android.push_lite.di.module.DataModule;
import com.elvevan.android.push_lite.di.module.DataModule_ProvidePendingProcessingStoreFactory;
import com.elvevan.android.push_lite.di.module.DataModule_ProvidePreferenceStoreFactory;
import com.elvevan.android.push_lite.di.module.DataModule_ProvideProcessedStoreFactory;
import com.elvevan.android.push_lite.di.module.DataModule_ProvidePushRepoFactory;
import com.elvevan.android.push_lite.di.module.ImageModule;
import com.elvevan.android.push_lite.di.module.ImageModule_ProvideImageDownloaderFactory;
import com.elvevan.android.push_lite.di.module.ImageModule_ProvideLocalImageResourceFactory;
import com.elvevan.android.push_lite.di.module.ImageModule_ProvideOkHttpClientFactory;
import com.elvevan.android.push_lite.di.module.ImageModule_ProvideRemoteImageResourceFactory;
import com.elvevan.android.push_lite.di.module.LibModule;
import com.elvevan.android.push_lite.di.module.LibModule_ProvideContextFactory;
import com.elvevan.android.push_lite.di.module.LibModule_ProvidePushControllerFactory;
import com.elvevan.android.push_lite.di.module.NetworkModule;
import com.elvevan.android.push_lite.di.module.NetworkModule_ProvideNetworkManagerFactory;
import com.elvevan.android.push_lite.di.module.NetworkModule_ProvidePushApiFactory;
import com.elvevan.android.push_lite.event.PushSettingsManager;
import com.elvevan.android.push_lite.image.ImageDownloaderRepo;
import com.elvevan.android.push_lite.image.LocalImageSource;
import com.elvevan.android.push_lite.image.RemoteImageSource;
import com.elvevan.android.push_lite.repo.config.Configuration;
import com.elvevan.android.push_lite.repo.config.proxy.LiteProxyConfiguration;
import com.elvevan.android.push_lite.repo.config.proxy.LiteProxyConfiguration_MembersInjector;
import com.elvevan.android.push_lite.repo.push.PushRepo;
import com.elvevan.android.push_lite.repo.push.local.PreferenceStore;
import com.elvevan.android.push_lite.repo.push.local.messages.idsstorage.IdsStorage;
import com.elvevan.android.push_lite.repo.push.remote.LitePushApi;
import com.elvevan.android.push_lite.repo.push.remote.PushNetworkManager;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;

import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

/**
 * Implements LibComponent. Instances are created only through builder, because the constructor is
 * private.
 */
public final class DaggerLibComponent implements LibComponent {

    public static Builder builder() {
        return new DaggerLibComponent.Builder();
    }

    /**
     * Collects the five modules before construction; all setters must be called before build,
     * since build reads the fields once.
     */
    public static final class Builder {
        private LibModule libModule;
        private ConfigModule configModule;
        private NetworkModule networkModule;
        private DataModule dataModule;
        private ImageModule imageModule;

        private Builder() {
        }

        /**
         * LibModule is mandatory and build throws if it was never set, while the other four
         * modules fall back to new default instances. Example: builder().libModule(m).build()
         * yields a component with default ConfigModule, NetworkModule, DataModule and ImageModule.
         */
        public LibComponent build() {
            Preconditions.checkBuilderRequirement(libModule, LibModule.class);
            if (configModule == null) {
                this.configModule = new ConfigModule();
            }
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (dataModule == null) {
                this.dataModule = new DataModule();
            }
            if (imageModule == null) {
                this.imageModule = new ImageModule();
            }
            return new DaggerLibComponent(libModule, configModule, networkModule, dataModule, imageModule);
        }

        /**
         * Passing null throws at once through checkNotNull rather than letting build replace it
         * with a default module.
         */
        public Builder configModule(ConfigModule configModule) {
            this.configModule = Preconditions.checkNotNull(configModule);
            return this;
        }

        public Builder dataModule(DataModule dataModule) {
            this.dataModule = Preconditions.checkNotNull(dataModule);
            return this;
        }

        public Builder imageModule(ImageModule imageModule) {
            this.imageModule = Preconditions.checkNotNull(imageModule);
            return this;
        }

        /**
         * This is the only module without a default, so skipping this call makes build fail.
         */
        public Builder libModule(LibModule libModule) {
            this.libModule = Preconditions.checkNotNull(libModule);
            return this;
        }

        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = Preconditions.checkNotNull(networkModule);
            return this;
        }
    }

    private final DaggerLibComponent libComponent = this;
    /**
     * One provider per object this component hands out. Each is assigned once in initialize and
     * keeps its cached instance for the component's lifetime.
     */
    private Provider<Context> provideContextProvider;
    private Provider<Configuration> provideConfigurationProvider;
    private Provider<PreferenceStore> providePreferenceStoreProvider;
    private Provider<LocalImageSource> provideLocalImageResourceProvider;
    private Provider<OkHttpClient> provideOkHttpClientProvider;
    private Provider<RemoteImageSource> provideRemoteImageResourceProvider;
    private Provider<ImageDownloaderRepo> provideImageDownloaderProvider;
    private Provider<PushSettingsManager> provideSettingsManagerProvider;
    private Provider<PushNetworkManager> provideNetworkManagerProvider;
    private Provider<LitePushApi> providePushApiProvider;
    private Provider<PushRepo> providePushRepoProvider;
    private Provider<IdsStorage> providePendingProcessingStoreProvider;
    private Provider<IdsStorage> provideProcessedStoreProvider;
    private Provider<IPushController> providePushControllerProvider;

    private DaggerLibComponent(LibModule libModuleParam, ConfigModule configModuleParam,
            NetworkModule networkModuleParam, DataModule dataModuleParam,
            ImageModule imageModuleParam) {

        initialize(libModuleParam, configModuleParam, networkModuleParam, dataModuleParam,
                imageModuleParam);
    }

    /**
     * Assignment order is significant: each factory receives the provider fields at create time,
     * so a provider must already be assigned before any later provider passes it along. Moving a
     * line above the dependency it uses would hand that factory a null provider.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final LibModule libModuleParam, final ConfigModule configModuleParam,
            final NetworkModule networkModuleParam, final DataModule dataModuleParam,
            final ImageModule imageModuleParam) {
        // Context comes first because nearly every later factory depends on it.
        this.provideContextProvider =
                DoubleCheck.provider(LibModule_ProvideContextFactory.create(libModuleParam));
        this.provideConfigurationProvider =
                DoubleCheck.provider(ConfigModule_ProvideConfigurationFactory
                        .create(configModuleParam, provideContextProvider));
        // The preference store needs both context and configuration, so it follows them.
        this.providePreferenceStoreProvider =
                DoubleCheck.provider(DataModule_ProvidePreferenceStoreFactory
                        .create(dataModuleParam, provideContextProvider,
                                provideConfigurationProvider));
        this.provideLocalImageResourceProvider =
                DoubleCheck.provider(ImageModule_ProvideLocalImageResourceFactory
                        .create(imageModuleParam, provideContextProvider));
        this.provideOkHttpClientProvider = DoubleCheck
                .provider(ImageModule_ProvideOkHttpClientFactory.create(imageModuleParam));
        // The remote image source combines the context, the cached OkHttpClient and the
        // configuration. Because each is a DoubleCheck provider, all remote image work shares one
        // OkHttpClient.
        this.provideRemoteImageResourceProvider =
                DoubleCheck.provider(ImageModule_ProvideRemoteImageResourceFactory
                        .create(imageModuleParam, provideContextProvider, provideOkHttpClientProvider,
                                provideConfigurationProvider));
        // The image downloader is assembled from the local and remote image sources created just
        // above.
        this.provideImageDownloaderProvider =
                DoubleCheck.provider(ImageModule_ProvideImageDownloaderFactory
                        .create(imageModuleParam, provideContextProvider,
                                provideLocalImageResourceProvider, provideRemoteImageResourceProvider));
        this.provideSettingsManagerProvider =
                DoubleCheck.provider(ConfigModule_ProvideSettingsManagerFactory
                        .create(configModuleParam, provideContextProvider));
        this.provideNetworkManagerProvider = DoubleCheck
                .provider(NetworkModule_ProvideNetworkManagerFactory
                        .create(networkModuleParam, provideContextProvider,
                                providePreferenceStoreProvider, provideConfigurationProvider));
        // The push API depends on the network manager built on the previous step, and also on the
        // preference store and configuration.
        this.providePushApiProvider =
                DoubleCheck.provider(NetworkModule_ProvidePushApiFactory
                        .create(networkModuleParam, provideContextProvider, providePreferenceStoreProvider,
                                provideConfigurationProvider, provideNetworkManagerProvider));
        // The push repo sits on top of the API and the preference store. Workers and the push
        // controller all receive this one cached repo.
        this.providePushRepoProvider =
                DoubleCheck.provider(DataModule_ProvidePushRepoFactory
                        .create(dataModuleParam, providePushApiProvider, providePreferenceStoreProvider));
        // Both id stores have the type IdsStorage and the same inputs. Only the factory used tells
        // them apart, so callers must pick the matching accessor.
        this.providePendingProcessingStoreProvider =
                DoubleCheck.provider(DataModule_ProvidePendingProcessingStoreFactory
                        .create(dataModuleParam, provideContextProvider));
        this.provideProcessedStoreProvider =
                DoubleCheck.provider(DataModule_ProvideProcessedStoreFactory
                        .create(dataModuleParam, provideContextProvider));
        // The controller is built last because it needs the push repo.
        this.providePushControllerProvider = DoubleCheck.provider(
                LibModule_ProvidePushControllerFactory.create(libModuleParam, provideContextProvider,
                        providePushRepoProvider));
    }

    @Override
    public Configuration configuration() {
        return provideConfigurationProvider.get();
    }

    @Override
    public Context context() {
        return provideContextProvider.get();
    }

    @Override
    public ImageDownloaderRepo imageDownloader() {
        return provideImageDownloaderProvider.get();
    }

    @Override
    public void inject(PushController libClientPushController) {
        injectPushController(libClientPushController);
    }

    /**
     * Returns the object from the processed-ids provider, not the pending-processing one returned
     * by pendingProcessingStore.
     */
    @Override
    public IdsStorage pendingProcessedStore() {
        return provideProcessedStoreProvider.get();
    }

    @Override
    public IdsStorage pendingProcessingStore() {
        return providePendingProcessingStoreProvider.get();
    }

    @Override
    public PreferenceStore preferenceStore() {
        return providePreferenceStoreProvider.get();
    }

    @Override
    public PushNetworkManager pushNetworkManager() {
        return provideNetworkManagerProvider.get();
    }

    @Override
    public PushRepo pushRepo() {
        return providePushRepoProvider.get();
    }

    @Override
    public PushSettingsManager settingsManager() {
        return provideSettingsManagerProvider.get();
    }

    @Override
    public void inject(LiteProxyConfiguration copy) {
        injectLiteProxyConfiguration(copy);
    }

    /**
     * Sets the controller cached by providePushControllerProvider into the given PushController
     * through its members injector, so every injected PushController receives the same object.
     */
    private PushController injectPushController(PushController instance) {
        PushController_MembersInjector.injectPushController(instance, providePushControllerProvider.get());
        return instance;
    }

    /**
     * Only the configuration is injected here; repeated injections receive the same cached
     * Configuration.
     */
    private LiteProxyConfiguration injectLiteProxyConfiguration(LiteProxyConfiguration instance) {
        LiteProxyConfiguration_MembersInjector.injectConfiguration(instance, provideConfigurationProvider.get());
        return instance;
    }

    @Override
    public void inject(RegistrationWorker libClientRegistrationWorker) {
        injectRegistrationWorker(libClientRegistrationWorker);
    }

    @Override
    public void inject(MessageReceiverWorker libClientMessageReceiverWorker) {
        injectMessageReceiverWorker(libClientMessageReceiverWorker);
    }

    @Override
    public void inject(MessageReadWorker libClientMessageReadWorker) {
        injectMessageReadWorker(libClientMessageReadWorker);
    }

    @Override
    public void inject(NotificationHandlingActivity notificationHandlingActivity) {
        injectNotificationHandlingActivity(notificationHandlingActivity);
    }

    /**
     * Injects the cached configuration and push repo into a RegistrationWorker.
     */
    private RegistrationWorker injectRegistrationWorker(RegistrationWorker instance) {
        RegistrationWorker_MembersInjector.injectConfiguration(instance, provideConfigurationProvider.get());
        RegistrationWorker_MembersInjector.injectPushRepo(instance, providePushRepoProvider.get());
        return instance;
    }

    /**
     * The receiver worker gets the most dependencies: the repo, configuration and controller, plus
     * both id stores. The waiting-ids field receives the pending-processing store and the
     * processed-ids field receives the processed store.
     */
    private MessageReceiverWorker injectMessageReceiverWorker(MessageReceiverWorker instance) {
        MessageReceiverWorker_MembersInjector.injectPushRepo(instance, providePushRepoProvider.get());
        MessageReceiverWorker_MembersInjector.injectConfiguration(instance, provideConfigurationProvider.get());
        MessageReceiverWorker_MembersInjector.injectPushController(instance, providePushControllerProvider.get());
        MessageReceiverWorker_MembersInjector.injectWaitingPushIdsStorage(instance, providePendingProcessingStoreProvider.get());
        MessageReceiverWorker_MembersInjector.injectPushProcessedIdsStorage(instance, provideProcessedStoreProvider.get());
        return instance;
    }

    /**
     * Injects the same shared repo and configuration that the other workers receive.
     */
    private MessageReadWorker injectMessageReadWorker(MessageReadWorker instance) {
        MessageReadWorker_MembersInjector.injectPushRepo(instance, providePushRepoProvider.get());
        MessageReadWorker_MembersInjector.injectConfiguration(instance, provideConfigurationProvider.get());
        return instance;
    }

    /**
     * The activity receives only the configuration.
     */
    private NotificationHandlingActivity injectNotificationHandlingActivity(NotificationHandlingActivity instance) {
        NotificationHandlingActivity_MembersInjector.injectConfiguration(instance, provideConfigurationProvider.get());
        return instance;
    }
}
