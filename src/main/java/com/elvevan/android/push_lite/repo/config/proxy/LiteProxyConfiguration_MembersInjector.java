package com.elvevan.android.push_lite.repo.config.proxy;

import com.elvevan.android.push_lite.repo.config.Configuration;

/**
 * Sets the @Inject fields of LiteProxyConfiguration for the Dagger components.
 */
public final class LiteProxyConfiguration_MembersInjector {
  private LiteProxyConfiguration_MembersInjector() {
  }

  public static void injectConfiguration(LiteProxyConfiguration instance, Configuration configuration) {
    instance.configuration = configuration;
  }
}
