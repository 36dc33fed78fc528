/*
 * Supplies a Context from LibModule; Context is the type the other factories in this package
 * request through Provider<Context>.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Has no inputs. Each get() returns whatever LibModule.provideContext yields, passed through
 * Preconditions.checkNotNullFromProvides.
 */
public final class LibModule_ProvideContextFactory implements Provider {
  /**
   * This is the factory's only state, so every Context it hands out comes from this module.
   */
  private final LibModule module;

  public LibModule_ProvideContextFactory(LibModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static LibModule_ProvideContextFactory create(LibModule module) {
    return new LibModule_ProvideContextFactory(module);
  }

  /**
   * Serves callers that hold the module directly and need no Provider wrapper.
   */
  public static Context provideContext(LibModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideContext());
  }
}
