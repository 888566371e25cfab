/*
 * Provider that builds a new OrientationController on each get from the current facade and
 * tunables. Each new controller registers itself as a configuration listener in its constructor.
 */
package app.drawer.dsl;

import app.call.ConnectionFacade;
import app.tunables.TunableConfig;

import javax.inject.Provider;

public final class OrientationControllerFactory implements Provider<OrientationController> {
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<TunableConfig> uiTunablesProvider;

    public OrientationControllerFactory(Provider<ConnectionFacade> cucProvider, Provider<TunableConfig> tunablesProvider) {
        this.commonUseCaseProvider = cucProvider;
        this.uiTunablesProvider = tunablesProvider;
    }

    @Override
    public OrientationController get() {
        ConnectionFacade cuc = this.commonUseCaseProvider.get();
        TunableConfig tunable = this.uiTunablesProvider.get();
        return new OrientationController(cuc, tunable);
    }
}
