/*
 * Supplies a new InitViewModel on each get(), built from a ConnectionFacade drawn from the wrapped
 * provider at that moment.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import com.milalia.eptt.android.viewmodel.InitViewModel;
import javax.inject.Provider;

public final class InitViewModelProvider implements Provider {
  public final Provider<ConnectionFacade> commonUseCase;

  public InitViewModelProvider(final Provider<ConnectionFacade> commonUseCase) {
    this.commonUseCase = commonUseCase;
  }

  @Override
  public Object get() {
    final ConnectionFacade useCase = commonUseCase.get();
    return new InitViewModel(useCase);
  }
}
