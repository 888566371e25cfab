/*
 * Holds a conversation screen's toolbar title and publishes it to observers through stateLiveData.
 * The constructor reads the current user id from the connection configuration. setThreadTitle
 * passes that id, or -1 when it is absent, to a title helper together with the group and contact
 * use cases. setGroupTitle and updateMessagingNames instead derive a title from currentState with
 * copyWithDefaults. Because this class never reassigns currentState, those titles start from the
 * initial (-1, "") value. Every update uses setValue, so these methods must be called on the main
 * thread.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.chat.ContactResolver;
import app.chat.ESChatMessageMetaData;
import app.chat.holder.ChatTitleKt;
import app.error.text.ContactNameFormatter;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class ConversationUiViewModel extends ViewModel {
  public final ConnectionFacade commonUseCase;
  public final GroupDndUseCase groupUseCase;
  public final ContactListUseCase contactListUseCase;
  public final ContactResolver messContactUseCase;
  public  ArrayList<String> messagingNames;
  public  Integer userId;
  public  MessToolBarTitle currentState;
  public  final MutableLiveData<MessToolBarTitle> stateLiveData;

  public ConversationUiViewModel(ConnectionFacade commonUseCase, GroupDndUseCase groupUseCase, ContactListUseCase contactListUseCase, ContactResolver messContactUseCase) {
    super();
    this.commonUseCase = commonUseCase;
    this.groupUseCase = groupUseCase;
    this.contactListUseCase = contactListUseCase;
    this.messContactUseCase = messContactUseCase;

    messagingNames = new ArrayList<String>();

    // Placeholder only; the last step of the constructor overwrites it.
    userId = -1;

    // Template that each copyWithDefaults call copies from.
    currentState = new MessToolBarTitle(-1,"");

    stateLiveData = new MutableLiveData<>();
    Debugger.i("CUVM", "init");
    final var cfg = commonUseCase.getConfiguration();
    // Becomes null when there is no configuration; setThreadTitle maps null back to -1.
    this.userId = cfg != null ? cfg.userId : null;
  }

  @Override
  public void onCleared() {
    Debugger.i("CUVM", "cleared in conversationUiVm");
  }

  /** Titles the conversation of a message: its other participants, its group or its channel. */
  public void setThreadTitle(ESChatMessageMetaData thread) {
    stateLiveData.setValue(ChatTitleKt.threadTitle(thread, userId != null ? userId : -1, groupUseCase, contactListUseCase));
  }

  /** Titles a group's conversation with the group's name. */
  public void setGroupTitle(GroupList.Entry group) {
    // Passes the group's display name as the text and 0 in the slot where the empty-list case
    // passes a string resource, with 1 as the last argument.
    stateLiveData.setValue(MessToolBarTitle.copyWithDefaults(currentState, 0, ContactNameFormatter.getGroupDisplayName(group), 1));
  }

  /**
   * Replaces the stored names with the contacts' display names, formatted with false as the second
   * argument. Despite its name, the parameter holds contact entries, and a null list fails in the
   * loop. No names gives the compose_fragment resource with last argument 2. One or more names
   * give text with last argument 1.
   */
  public void updateMessagingNames(ArrayList<ContactList.Entry> groupIds) {
    this.messagingNames.clear();

    for (ContactList.Entry entry: groupIds) {
      this.messagingNames.add(ContactNameFormatter.getContactDisplayName(entry, false));
    }
    final var names = this.messagingNames;
    // With no contacts given, the title falls back to the compose_fragment string resource with
    // null text.
    if (names == null || names.isEmpty()) {
      stateLiveData.setValue(
          MessToolBarTitle.copyWithDefaults(
              currentState,
              R.string.compose_fragment,null,2)
      );
    } else {
      MessToolBarTitle newValue;

      if (names.size() > 1) {
        // all names joined with commas
        newValue = MessToolBarTitle.copyWithDefaults(
            currentState,
            0,
            kotlin.collections.CollectionsKt.joinToString(names, ",", "", "", -1, "...", null),
            1
        );
      } else if(names.size() > 0) {
        // A single name is used unchanged, e.g. [Ann] gives "Ann"; with [Ann, Bo] the branch above
        // gives "Ann,Bo", with no spaces and no truncation because the limit is -1.
        newValue = MessToolBarTitle.copyWithDefaults(currentState,0,this.messagingNames.get(0),1);
      } else {
        newValue = MessToolBarTitle.copyWithDefaults(currentState,R.string.compose_fragment,null,2);
      }

        stateLiveData.setValue(newValue);
      }
    }

}
