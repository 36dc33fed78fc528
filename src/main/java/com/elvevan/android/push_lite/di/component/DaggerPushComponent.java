/*
 * Builds the notification side of the library on top of a LibComponent: a notifier, a dispatcher,
 * a generator, a mapper and an event handler. It reads context, configuration, settings manager,
 * image downloader, push repo and pending store from that LibComponent, and checks each one for
 * null before use. Nothing here is cached, so each accessor call and each injection builds new
 * objects from the module provide methods. The LibComponent's objects are shared wherever it
 * caches them.
 */
package com.elvevan.android.push_lite.di.component;

import com.elvevan.android.push_lite.PushSenderWorker;
import com.elvevan.android.push_lite.PushSenderWorker_MembersInjector;
import com.elvevan.android.push_lite.di.module.HandlerModule;
import com.elvevan.android.push_lite.di.module.HandlerModule_ProvideEventHandlerFactory;
import com.elvevan.android.push_lite.di.module.NotificationModule;
import com.elvevan.android.push_lite.di.module.NotificationModule_ProvideMapperFactory;
import com.elvevan.android.push_lite.di.module.NotificationModule_ProvideNewPushMessageNotifierFactory;
import com.elvevan.android.push_lite.di.module.NotificationModule_ProvideNotificationDispatcherFactory;
import com.elvevan.android.push_lite.di.module.NotificationModule_ProvideNotificationGeneratorFactory;
import com.elvevan.android.push_lite.event.EventHandler;
import com.elvevan.android.push_lite.event.PushSettingsManager;
import com.elvevan.android.push_lite.event.PushSettingsManager_MembersInjector;
import com.elvevan.android.push_lite.notification.NotificationGenerator;
import com.elvevan.android.push_lite.notification.creator.NewPushMessageNotifier;
import com.elvevan.android.push_lite.notification.dispatcher.NotificationDispatcher;
import com.elvevan.android.push_lite.notification.dispatcher.proxy.LiteProxyDispatcher;
import com.elvevan.android.push_lite.notification.dispatcher.proxy.LiteProxyDispatcher_MembersInjector;
import com.elvevan.android.push_lite.notification.mapper.NotificationMapper;
import com.elvevan.android.push_lite.repo.config.Configuration;

import dagger.internal.Preconditions;

/**
 * Implements PushComponent. Instances are created only through builder.
 */
public final class DaggerPushComponent implements PushComponent {

    public static Builder builder() {
        return new DaggerPushComponent.Builder();
    }

    public static final class Builder {
        private NotificationModule notificationModule;

        private HandlerModule handlerModule;

        private LibComponent libComponent;

        private Builder() {
        }

        /**
         * The two modules default to new instances when not set, but a LibComponent must be
         * supplied, or build throws.
         */
        public PushComponent build() {
            if (notificationModule == null) {
                this.notificationModule = new NotificationModule();
            }
            if (handlerModule == null) {
                this.handlerModule = new HandlerModule();
            }
            Preconditions.checkBuilderRequirement(libComponent, LibComponent.class);
            return new DaggerPushComponent(notificationModule, handlerModule, libComponent);
        }

        public Builder handlerModule(HandlerModule handlerModule) {
            this.handlerModule = Preconditions.checkNotNull(handlerModule);
            return this;
        }

        /**
         * Usually the component returned by DaggerLibComponent's builder; null is rejected at
         * once.
         */
        public Builder libComponent(LibComponent libComponent) {
            this.libComponent = Preconditions.checkNotNull(libComponent);
            return this;
        }

        public Builder notificationModule(NotificationModule notificationModule) {
            this.notificationModule = Preconditions.checkNotNull(notificationModule);
            return this;
        }
    }

    private final NotificationModule notificationModule;

    private final DaggerPushComponent pushComponent = this;

    private final LibComponent libComponent;
    private final HandlerModule handlerModule;

    /**
     * Only stores its arguments. Objects are built later, on each accessor call.
     */
    private DaggerPushComponent(
        NotificationModule notificationModuleParam,
        HandlerModule handlerModuleParam,        LibComponent libComponentParam) {
        this.notificationModule = notificationModuleParam;
        this.libComponent = libComponentParam;
        this.handlerModule = handlerModuleParam;
    }

    @Override
    public Configuration configuration() {
        // checkNotNullFromComponent throws if the LibComponent returns null, so a missing
        // configuration fails here rather than later.
        return Preconditions.checkNotNullFromComponent(libComponent.configuration());
    }

    @Override
    public void inject(LiteProxyDispatcher liteProxyDispatcher) {
        injectLiteProxyDispatcher(liteProxyDispatcher);
    }

    /**
     * Builds a new notifier on every call, including a new NotificationGenerator from
     * notificationGenerator(). The context and image downloader come from the LibComponent.
     */
    @Override
    public NewPushMessageNotifier newPushMessageNotifier() {
        return NotificationModule_ProvideNewPushMessageNotifierFactory.provideNewPushMessageNotifier(notificationModule, Preconditions.checkNotNullFromComponent(libComponent.context()), notificationGenerator(), Preconditions.checkNotNullFromComponent(libComponent.imageDownloader()));
    }

    /**
     * Each call yields a new dispatcher with its own new NotificationMapper. The settings manager
     * comes from the LibComponent, so with a DaggerLibComponent it is the shared cached one.
     */
    @Override
    public NotificationDispatcher notificationDispatcher() {
        return NotificationModule_ProvideNotificationDispatcherFactory.provideNotificationDispatcher(notificationModule, Preconditions.checkNotNullFromComponent(libComponent.context()), Preconditions.checkNotNullFromComponent(libComponent.settingsManager()), notificationMapper());
    }

    @Override
    public NotificationGenerator notificationGenerator() {
        return NotificationModule_ProvideNotificationGeneratorFactory.provideNotificationGenerator(notificationModule, Preconditions.checkNotNullFromComponent(libComponent.context()));
    }

    /**
     * The mapper depends only on the image downloader taken from the LibComponent.
     */
    @Override
    public NotificationMapper notificationMapper() {
        return NotificationModule_ProvideMapperFactory.provideMapper(notificationModule, Preconditions.checkNotNullFromComponent(libComponent.imageDownloader()));
    }

    /**
     * Gives the proxy dispatcher a new NotificationDispatcher; a second injection gives it a
     * different one.
     */
    private LiteProxyDispatcher injectLiteProxyDispatcher(LiteProxyDispatcher instance) {
        LiteProxyDispatcher_MembersInjector.injectNotificationDispatcher(instance, notificationDispatcher());
        return instance;
    }

    @Override
    public void inject(PushSettingsManager pushSettingsManager) {
        injectPushSettingsManager(pushSettingsManager);
    }

    /**
     * The event handler is created new for each injection.
     */
    private PushSettingsManager injectPushSettingsManager(PushSettingsManager instance) {
        PushSettingsManager_MembersInjector.injectEventHandler(instance, eventHandler());
        return instance;
    }

    /**
     * Builds a handler from the LibComponent's context. It is reached only through
     * injectPushSenderWorker's sibling path, injectPushSettingsManager.
     */
    private EventHandler eventHandler() {
        return HandlerModule_ProvideEventHandlerFactory.provideEventHandler(handlerModule, Preconditions.checkNotNullFromComponent(libComponent.context()));
    }

    @Override
    public void inject(PushSenderWorker libClientPushSenderWorker) {
        injectPushSenderWorker(libClientPushSenderWorker);
    }

    /**
     * Combines a new dispatcher built here with the configuration, repo and pending-processing
     * store from the LibComponent. With a DaggerLibComponent, that store is the same cached object
     * that MessageReceiverWorker receives as its waiting-ids storage.
     */
    private PushSenderWorker injectPushSenderWorker(PushSenderWorker instance) {
        PushSenderWorker_MembersInjector.injectNotificationDispatcher(instance, notificationDispatcher());
        PushSenderWorker_MembersInjector.injectConfiguration(instance, Preconditions.checkNotNullFromComponent(libComponent.configuration()));
        PushSenderWorker_MembersInjector.injectPushRepo(instance, Preconditions.checkNotNullFromComponent(libComponent.pushRepo()));
        PushSenderWorker_MembersInjector.injectWaitingPushIdsStorage(instance, Preconditions.checkNotNullFromComponent(libComponent.pendingProcessingStore()));
        return instance;
    }
}
