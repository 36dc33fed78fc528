package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.event.EventHandler;

import ia.a_2;

import q9.b_2;

/**
 * Every get() fetches a Context and asks the module for a new EventHandler. This class caches
 * nothing, so any reuse relies on the surrounding setup.
 */
public final class HandlerModule_ProvideEventHandlerFactory implements a_2 {
  private final HandlerModule module;

  private final a_2<Context> contextProvider;

  public HandlerModule_ProvideEventHandlerFactory(
      HandlerModule module, a_2<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EventHandler get() {
    return provideEventHandler(module, contextProvider.get());
  }

  public static HandlerModule_ProvideEventHandlerFactory create(
      HandlerModule module, a_2<Context> contextProvider) {
    return new HandlerModule_ProvideEventHandlerFactory(module, contextProvider);
  }

  public static EventHandler provideEventHandler(HandlerModule instance, Context context) {
    return b_2.d(instance.provideEventHandler(context));
  }
}
