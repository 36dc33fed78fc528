package com.elvevan.android.push_lite;

/**
 * Sets the @Inject fields of PushController for the Dagger components.
 */
public final class PushController_MembersInjector {
  private PushController_MembersInjector() {
  }

  public static void injectPushController(PushController instance, IPushController pushController) {
    instance.pushController = pushController;
  }
}
