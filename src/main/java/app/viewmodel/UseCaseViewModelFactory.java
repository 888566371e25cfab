package app.viewmodel;

import app.call.MapSupportFacade;
import w0.a.a_2;

/**
 * Provider building a new UseCaseViewModel per get().
 */
public final class UseCaseViewModelFactory implements a_2 {
    public final a_2<MapSupportFacade> useCaseProvider;

    public UseCaseViewModelFactory(a_2<MapSupportFacade> useCaseProvider) {
        this.useCaseProvider = useCaseProvider;
    }

    @Override
    public Object get() {
        return new UseCaseViewModel(this.useCaseProvider.get());
    }
}
