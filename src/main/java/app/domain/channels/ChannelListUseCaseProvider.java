/*
 * Acts as an injection provider that builds a fresh `ChannelListUseCase` on every `get()`. It
 * holds ten providers and asks each one at call time. The results are passed positionally to the
 * use case constructor. Several field names do not match the types they hold (for example
 * `coreProvider` yields a `ConnectionFacade` and `analyticsProvider` yields a
 * `ConfigurationManager`), so the declared types are the reliable guide.
 */
package app.domain.channels;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;
import app.call.ListenerUseCase;
import app.call.MessageUseCase;
import app.call.NoOpUseCase;
import app.config.ConfigurationManager;
import app.tunables.TunableConfig;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import javax.inject.Provider;

public final class ChannelListUseCaseProvider implements Provider {
   public final Provider<Context> contextProvider;
   public final Provider<ConnectionFacade> coreProvider;
   public final Provider<ListenerUseCase> listenerProvider;
   public final Provider<ContactListUseCase> contactListProvider;
   public final Provider<GroupDndUseCase> sessionProvider;
   public final Provider<DefaultCalleeController> settingsProvider;
   public final Provider<MessageUseCase> audioProvider;
   public final Provider<ConfigurationManager> analyticsProvider;
   public final Provider<TunableConfig> tunablesProvider;
   public final Provider<NoOpUseCase> configProvider;

   /**
    * The parameter order here matches the order `get()` passes values to `ChannelListUseCase`.
    * Reordering one list without the other would hand dependencies to the wrong constructor slots
    * where their types coincide.
    */
   public ChannelListUseCaseProvider(
      Provider<Context> contextProvider,
      Provider<ConnectionFacade> coreProvider,
      Provider<ListenerUseCase> listenerProvider,
      Provider<ContactListUseCase> contactListProvider,
      Provider<GroupDndUseCase> sessionProvider,
      Provider<DefaultCalleeController> settingsProvider,
      Provider<MessageUseCase> audioProvider,
      Provider<ConfigurationManager> analyticsProvider,
      Provider<TunableConfig> tunablesProvider,
      Provider<NoOpUseCase> configProvider
   ) {
      super();
      this.contextProvider = contextProvider;
      this.coreProvider = coreProvider;
      this.listenerProvider = listenerProvider;
      this.contactListProvider = contactListProvider;
      this.sessionProvider = sessionProvider;
      this.settingsProvider = settingsProvider;
      this.audioProvider = audioProvider;
      this.analyticsProvider = analyticsProvider;
      this.tunablesProvider = tunablesProvider;
      this.configProvider = configProvider;
   }

   @Override
   public Object get() {
      // No instance is cached, so each call resolves all ten dependencies again and returns a
      // distinct use case object.
      return new ChannelListUseCase(
         this.contextProvider.get(),
         this.coreProvider.get(),
         this.listenerProvider.get(),
         this.contactListProvider.get(),
         this.sessionProvider.get(),
         this.settingsProvider.get(),
         this.audioProvider.get(),
         this.analyticsProvider.get(),
         this.tunablesProvider.get(),
         this.configProvider.get()
      );
   }
}
