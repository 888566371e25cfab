/*
 * Provider that creates a new GroupEntryHolder on each get call, using the connection facade its
 * provider returns at that moment.
 */
package app.presenter.menu;

import app.call.ConnectionFacade;

import javax.inject.Provider;

public final class GroupEntryHolderFactory implements Provider<GroupEntryHolder> {
	public final Provider<ConnectionFacade> commonProvider;

	public GroupEntryHolderFactory(Provider<ConnectionFacade> commonProvider) {

		this.commonProvider = commonProvider;
	}

	@Override
	public GroupEntryHolder get() {
		return new GroupEntryHolder(
				commonProvider.get()
		);
	}
}
