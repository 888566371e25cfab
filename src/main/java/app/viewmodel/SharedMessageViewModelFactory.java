/*
 * Creates a SharedMessageViewModel on each get() call from three stored providers. It resolves
 * each one once and passes them in constructor order. The result is typed Object through the raw
 * Provider interface.
 */
package app.viewmodel;

import app.call.ValueChannel;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import javax.inject.Provider;

public final class SharedMessageViewModelFactory
      implements Provider {
   public final Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider;
   public final Provider<ChannelListUseCase> channelUseCaseProvider;
   public final Provider<ValueChannel> convThreadUseCaseProvider;

   public SharedMessageViewModelFactory(Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider,
                                        Provider<ChannelListUseCase> channelUseCaseProvider,
                                        Provider<ValueChannel> convThreadUseCaseProvider) {
      super();
      this.defaultCalleeUseCaseProvider = defaultCalleeUseCaseProvider;
      this.channelUseCaseProvider = channelUseCaseProvider;
      this.convThreadUseCaseProvider = convThreadUseCaseProvider;
   }

   @Override
   public Object get() {
      // All three providers, including the DefaultCalleeUseCase one, are resolved before
      // construction, so a failure in any of them stops the view model from being created.
      DefaultCalleeUseCase defaultCalleeUseCase = this.defaultCalleeUseCaseProvider
            .get();
      ChannelListUseCase channelUseCase = this.channelUseCaseProvider.get();
      ValueChannel convThreadUseCase = this.convThreadUseCaseProvider.get();
      return new SharedMessageViewModel(defaultCalleeUseCase, channelUseCase, convThreadUseCase);
   }

}
