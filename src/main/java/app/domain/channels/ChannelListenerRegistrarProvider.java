/*
 * Acts as an injection provider that builds a new `ChannelListenerRegistrar` on every `get()` from
 * four dependency providers. It does no caching of its own, so each registrar has a separate
 * `registered` flag.
 */
package app.domain.channels;

import app.call.ListenerUseCase;
import app.ptt.observers.PttCallPolicy;

import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;

import javax.inject.Provider;

public final class ChannelListenerRegistrarProvider implements Provider {
   public final Provider<ListenerUseCase> listenerProvider;
   public final Provider<ChannelCallManagerObserver> callManagerObserverProvider;
   public final Provider<PttCallPolicy> pttPressObserverProvider;
   public final Provider<UiChannelSelectorObserver> selectorObserverProvider;

   public ChannelListenerRegistrarProvider(
      Provider<ListenerUseCase> listenerProvider,
      Provider<ChannelCallManagerObserver> callManagerObserverProvider,
      Provider<PttCallPolicy> pttPressObserverProvider,
      Provider<UiChannelSelectorObserver> selectorObserverProvider
   ) {
      super();
      this.listenerProvider = listenerProvider;
      this.callManagerObserverProvider = callManagerObserverProvider;
      this.pttPressObserverProvider = pttPressObserverProvider;
      this.selectorObserverProvider = selectorObserverProvider;
   }

   @Override
   public Object get() {
      // The arguments follow the registrar constructor's order of listener use case, call-manager
      // observer, PTT policy and selector observer.
      return new ChannelListenerRegistrar(
         this.listenerProvider.get(),
         this.callManagerObserverProvider.get(),
         this.pttPressObserverProvider.get(),
         this.selectorObserverProvider.get()
      );
   }
}
