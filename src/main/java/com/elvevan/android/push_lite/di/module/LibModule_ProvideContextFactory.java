package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import ia.a_2;

import q9.b_2;

/**
 * Has no inputs. Each get() returns whatever LibModule.provideContext yields, passed through
 * b_2.d.
 */
public final class LibModule_ProvideContextFactory implements a_2 {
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

  public static Context provideContext(LibModule instance) {
    return b_2.d(instance.provideContext());
  }
}
