/*
 * Creates an EventHandler by giving HandlerModule.provideEventHandler a Context fetched inside
 * get(). The factory keeps no handler of its own, so repeated get() calls go back to the module
 * each time.
 */
package com.elvevan.android.push_lite.di.module;

import android.content.Context;

import com.elvevan.android.push_lite.event.EventHandler;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class HandlerModule_ProvideEventHandlerFactory implements Provider {
  private final HandlerModule module;

  private final Provider<Context> contextProvider;

  public HandlerModule_ProvideEventHandlerFactory(
      HandlerModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EventHandler get() {
    return provideEventHandler(module, contextProvider.get());
  }

  public static HandlerModule_ProvideEventHandlerFactory create(
      HandlerModule module, Provider<Context> contextProvider) {
    return new HandlerModule_ProvideEventHandlerFactory(module, contextProvider);
  }

  /**
   * Serves a caller that already holds a Context; a null handler fails
   * Preconditions.checkNotNullFromProvides.
   */
  public static EventHandler provideEventHandler(HandlerModule instance, Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideEventHandler(context));
  }
}
