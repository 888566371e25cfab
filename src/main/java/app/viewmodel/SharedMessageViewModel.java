/*
 * Gives screens a set of observable channels for passing messaging selections to one another:
 * in-call participants, a contact list, a group, and a conversation destination. Most publishing
 * methods wrap the payload in a new Event before setting it. postMessageThread is the one method
 * that computes: it uses the message context's lastSeen value as a key for several ValueChannel
 * reads and publishes the results with the destination. Several channels have no publishing method
 * in this class, so callers set them directly through the public fields.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.ValueChannel;
import app.chat.ESChatMessageMetaData;
import app.messaging.model.ConversationThread;
import app.messaging.model.Holder;
import app.messaging.model.InCallMessagingEvent;
import app.messaging.model.MessagingBackingOutEvent;
import app.messaging.model.MessagingEvent;
import app.messaging.model.MessagingState;
import app.messaging.model.Placeholder;
import app.ui.status.SingleEvent;
import app.util.events.Event;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.util.messaging.MessagingDestination;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class SharedMessageViewModel extends ViewModel {

   /**
    * Public final fields let observers and publishers reach each channel directly; the references
    * never change after construction.
    */
   public final SingleEvent<MessagingEvent<MessageReceiver[]>> receiverEvents;
   public final SingleEvent<Participant[]> participantEvents;
   /**
    * Set only by postMessageThread, with a ConversationThread snapshot inside a new Event for each
    * call.
    */
   public final MutableLiveData<Event<MessagingEvent<ConversationThread>>> destinationEvents;
   public final MutableLiveData<InCallMessagingEvent> selectedMessageLiveData;
   public final ChannelListUseCase channelUseCase;
   public final ValueChannel convThreadUseCase;
   public final SingleEvent<String> textEvents;
   public final SingleEvent<MessagingState> messageEvents;
   public final SingleEvent<Placeholder> statusEvents;
   public final SingleEvent<Holder> talkBurstEvents;
   /**
    * Set only by postGroup.
    */
   public final MutableLiveData<Event<MessagingEvent<GroupList.Entry>>> groupEvents;
   /**
    * Set only by postContacts.
    */
   public final MutableLiveData<Event<MessagingEvent<ArrayList<ContactList.Entry>>>> contactEvents;
   public final SingleEvent<MessagingBackingOutEvent> messagingBackingOutEvent;

   /**
    * Of the three arguments, channels and convThreadUsc are kept. convThreadUsc is the source that
    * postMessageThread reads thread statistics from.
    */
   public SharedMessageViewModel(final DefaultCalleeUseCase defaultCalleeUsc,
                                 final ChannelListUseCase channels,
                                 final ValueChannel convThreadUsc) {
      super();

      this.receiverEvents = new SingleEvent<>();
      this.participantEvents = new SingleEvent<>();
      this.destinationEvents = new MutableLiveData<>();
      this.selectedMessageLiveData = new MutableLiveData<>();
      this.channelUseCase = channels;
      this.convThreadUseCase = convThreadUsc;
      this.textEvents = new SingleEvent<>();
      this.messageEvents = new SingleEvent<>();
      this.statusEvents = new SingleEvent<>();
      this.talkBurstEvents = new SingleEvent<>();
      this.groupEvents = new MutableLiveData<>();
      this.contactEvents = new MutableLiveData<>();
      new MutableLiveData<>();
      this.messagingBackingOutEvent =new SingleEvent<>();
      Debugger.i("SharedMessVM","shared message Vm is init" );
   }

   public final void setInCallParticipants(Participant[] inCallAdhocPart) {
      // Publishes the array as given, without copying or wrapping it.
      participantEvents.setValue(inCallAdhocPart);
   }

   public final void postContacts(MessagingEvent<ArrayList<ContactList.Entry>> contactsEvent) {
      // MutableLiveData.setValue must be called on the main thread. A new Event is created for
      // each call, so observers get a distinct wrapper each time.
      contactEvents.setValue(new Event<>(contactsEvent));
   }

   public final void postGroup(MessagingEvent<GroupList.Entry> groupEvent) {
      groupEvents.setValue(new Event<>(groupEvent));
      // The log line reads groupEvent.data.name after the value is set, so groupEvent and its data
      // must be non-null, or this throws after observers have already received the event.
      Debugger.i("SharedMessVM"," sending message to " + groupEvent.data.name);


   }



   /**
    * Builds a ConversationThread snapshot for the given destination and publishes it. mess must be
    * non-null because its cxtInfo is read at once.
    */
   public final void postMessageThread(MessagingDestination destination , ESChatMessageMetaData mess){
      // Every statistic starts at -1. It stays -1 when the message has no context info or its
      // lastSeen is -1, so observers then receive a snapshot with all five values set to -1.
      long threadId = -1;
      long lastSeenMid = -1;
      int unOpenedMess = -1;
      int messCount = -1;
      int pos = -1;
      if(mess.cxtInfo != null){
           if(mess.cxtInfo.lastSeen != -1) {

               // The lastSeen value is used as the key for all four reads and for the range
               // comparison below.
               final long messageThreadId = mess.cxtInfo.lastSeen;

               messCount = convThreadUseCase.readShort(messageThreadId);
               unOpenedMess = convThreadUseCase.readInt(messageThreadId);
               lastSeenMid = convThreadUseCase.readLong(messageThreadId);
               threadId = convThreadUseCase.readValue(messageThreadId);

               // The position is computed only when a last-seen message id was found. For example,
               // with key 42 and readLong returning -1, compareRange is not called and pos stays
               // -1.
               if(lastSeenMid != -1) {
                   pos = convThreadUseCase.compareRange(messageThreadId, lastSeenMid);
               }

           }



      }
      // The logged id appears as null when cxtInfo is missing.
      Debugger.i("SharedMessVM",
            "setMessagingThreadId : " +
                  "messCount " + messCount  +" ,unOpenedMess " + unOpenedMess  + " " +
                  " messageThreadId : " + (mess.cxtInfo != null ? mess.cxtInfo.lastSeen : null) + " lastSeenMid = "
                  + lastSeenMid + " and lastSeen messPos is " +pos);
      // ConversationThread receives the values in a different order from the reads: count,
      // unopened, position, last-seen id, thread id, then the message itself.
      destinationEvents.setValue(new Event<>(new MessagingEvent<>(destination,
            new ConversationThread(messCount,unOpenedMess,pos,lastSeenMid,threadId , mess))));
   }

}
