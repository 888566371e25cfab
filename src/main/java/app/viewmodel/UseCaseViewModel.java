/*
 * View model that only holds the given MapSupportFacade for the view model's lifetime.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.call.MapSupportFacade;

public final class UseCaseViewModel extends ViewModel {
    public final MapSupportFacade useCase;

    public UseCaseViewModel(MapSupportFacade useCase) {
        super();
        this.useCase = useCase;
    }
}
