/*
 * Creates a new AutoCallViewModel on each get(), passing it a ListenerUseCase obtained from the
 * wrapped provider at call time.
 */
package app.viewmodel;

import app.call.ListenerUseCase;
import javax.inject.Provider;

public final class ListenerProvider implements Provider {

  public final Provider<ListenerUseCase> listenerProvider;

  public ListenerProvider(final Provider<ListenerUseCase> listenerProvider) {
    this.listenerProvider = listenerProvider;
  }

  @Override
  public Object get() {
    final ListenerUseCase listener = listenerProvider.get();
    return new AutoCallViewModel(listener);
  }
}
