package com.elvevan.android.push_lite.event;

/**
 * Sets the @Inject fields of PushSettingsManager for the Dagger components.
 */
public final class PushSettingsManager_MembersInjector {
  private PushSettingsManager_MembersInjector() {
  }

  public static void injectEventHandler(PushSettingsManager instance, EventHandler eventHandler) {
    instance.eventHandler = eventHandler;
  }
}
