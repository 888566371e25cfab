/*
 * Creates a new ListManagerViewModel on each get call; its constructor re-points
 * SearchResultCallback's static field, so later results go to the newest instance.
 */
package app.viewmodel;

import app.call.NoOpUseCase;

import javax.inject.Provider;

public final class ListManagerViewModelFactory implements Provider {
    public final Provider<NoOpUseCase> listManagerUseCaseProvider;

    public ListManagerViewModelFactory(Provider<NoOpUseCase> listManagerUseCaseProvider) {
        this.listManagerUseCaseProvider = listManagerUseCaseProvider;
    }

    @Override
    public Object get() {
        return new ListManagerViewModel(
                listManagerUseCaseProvider.get()
        );
    }
}
