/*
 * Supplies a Configuration on demand by fetching a Context from its provider and handing it to
 * ConfigModule.provideConfiguration. The factory stores only the module and the Context provider.
 * No Context is taken until get() runs, and each get() calls the module again rather than reusing
 * an earlier result.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ConfigModule_ProvideConfigurationFactory implements Provider {
  private final ConfigModule module;

  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideConfigurationFactory(
      ConfigModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Configuration get() {
    return provideConfiguration(module, contextProvider.get());
  }

  /**
   * Does the same as the constructor, as a static entry point taking the same two arguments.
   */
  public static ConfigModule_ProvideConfigurationFactory create(
      ConfigModule module, Provider<Context> contextProvider) {
    return new ConfigModule_ProvideConfigurationFactory(module, contextProvider);
  }

  /**
   * Usable without a provider. The module's result goes through Preconditions.checkNotNullFromProvides before it is returned.
   */
  public static Configuration provideConfiguration(ConfigModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideConfiguration(context));
  }
}
