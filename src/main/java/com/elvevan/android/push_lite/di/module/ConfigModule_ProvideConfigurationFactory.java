package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.repo.config.Configuration;

import ia.a_2;

import q9.b_2;

/**
 * No result is kept here. Every get() takes a fresh Context from contextProvider and calls the
 * module again.
 */
public final class ConfigModule_ProvideConfigurationFactory implements a_2 {
  private final ConfigModule module;

  private final a_2<Context> contextProvider;

  public ConfigModule_ProvideConfigurationFactory(
      ConfigModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Configuration get() {
    return provideConfiguration(module, contextProvider.get());
  }

  public static ConfigModule_ProvideConfigurationFactory create(
      ConfigModule module, a_2<Context> contextProvider) {
    return new ConfigModule_ProvideConfigurationFactory(module, contextProvider);
  }

  /**
   * Usable without a provider. The module's result goes through b_2.d before it is returned.
   */
  public static Configuration provideConfiguration(ConfigModule instance, Context context) {
    return b_2.d(instance.provideConfiguration(context));
  }
}
