/*
 * Builds a new GroupMembersViewModel on each get() from four dependencies: group member actions,
 * the callee controller, a GroupIconProvider and a ConnectionFacade. Each dependency is drawn from
 * its own provider at call time, in the order the constructor takes them. No instance is cached,
 * so two get() calls give two view models.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.group.contacts.GroupMemberActions;
import app.group.ui.GroupIconProvider;
import javax.inject.Provider;

public final class ServiceViewModelProvider implements Provider {

  public final Provider<GroupMemberActions> grpMembersUseCaseProvider;
  public final Provider<DefaultCalleeController> callMngUseCaseProvider;
  /**
   * Supplies the GroupIconProvider that get() passes as the view model's third argument.
   */
  public final Provider<GroupIconProvider> contactUseCaseProvider;
  public final Provider<ConnectionFacade> commonUseCaseProvider;

  public ServiceViewModelProvider(final Provider<GroupMemberActions> grpMembersUseCaseProvider,
                                  final Provider<DefaultCalleeController> callMngUseCaseProvider,
                                  final Provider<GroupIconProvider> contactUseCaseProvider,
                                  final Provider<ConnectionFacade> commonUseCaseProvider) {
    this.grpMembersUseCaseProvider = grpMembersUseCaseProvider;
    this.callMngUseCaseProvider = callMngUseCaseProvider;
    this.contactUseCaseProvider = contactUseCaseProvider;
    this.commonUseCaseProvider = commonUseCaseProvider;
  }

  @Override
  public Object get() {
    final GroupMemberActions grpMembersUseCase = grpMembersUseCaseProvider.get();
    final DefaultCalleeController callMngUseCase = callMngUseCaseProvider.get();
    final GroupIconProvider contactUseCase = contactUseCaseProvider.get();
    final ConnectionFacade commonUseCase = commonUseCaseProvider.get();

    // Argument order follows the constructor: member actions, callee controller, icon provider,
    // connection facade.
    return new GroupMembersViewModel(grpMembersUseCase, callMngUseCase, contactUseCase, commonUseCase);
  }
}
