/*
 * Acts as an injection provider that creates a new `GroupFilter` on each `get()`, passing in the
 * UI tunables from its single provider.
 */
package app.domain.channels;

import app.tunables.TunableConfig;

import javax.inject.Provider;

public final class GroupFilterProvider implements Provider {
   public final Provider<TunableConfig> uiTunablesProvider;

   public GroupFilterProvider(Provider<TunableConfig> uiTunablesProvider) {
      super();
      this.uiTunablesProvider = uiTunablesProvider;
   }

   @Override
   public Object get() {
      return new GroupFilter(this.uiTunablesProvider.get());
   }
}
