/*
 * Builds a new ActivationViewModel on each get() from a ConnectionFacade and a
 * ConfigurationUpdater drawn from their providers at that moment. Because the view model's
 * constructor registers itself with ActivationListener, each get() also moves that listener's
 * callbacks to the newly built instance.
 */
package app.viewmodel;

import app.call.ConfigurationUpdater;
import app.call.ConnectionFacade;
import javax.inject.Provider;

public final class ActivationViewModelProvider implements Provider {

  public final Provider<ConnectionFacade> commonUseCaseProvider;
  public final Provider<ConfigurationUpdater> configUseCaseProvider;

  public ActivationViewModelProvider(final Provider<ConnectionFacade> commonUseCaseProvider,
                                     final Provider<ConfigurationUpdater> configUseCaseProvider) {
    this.commonUseCaseProvider = commonUseCaseProvider;
    this.configUseCaseProvider = configUseCaseProvider;
  }

  @Override
  public Object get() {
    final ConnectionFacade commonUseCase = commonUseCaseProvider.get();
    final ConfigurationUpdater configurationUseCase = configUseCaseProvider.get();
    // No instance is cached; two get() calls give two view models.
    return new ActivationViewModel(commonUseCase, configurationUseCase);
  }
}
