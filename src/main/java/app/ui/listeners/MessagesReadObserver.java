/*
 * On each message-read event, launches a coroutine with the fragment as its scope, and that
 * coroutine runs MessageReadEventHandler's handleMessageRead. The emitted value itself is not
 * passed on.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MessagesListFragment;
import com.milalia.eptt.android.fragment.MessageReadEventHandler;
import com.milalia.eptt.jcommon.Debugger;
import app.messaging.model.Placeholder;
import kotlinx.coroutines.BuildersKt;

public final class MessagesReadObserver implements Observer<Placeholder> {

  public final MessagesListFragment fragment;

  @Override
  public final void onChanged(Placeholder placeholder) {
    // onChanged returns as soon as the coroutine is launched; the read handling finishes later and
    // is bound to the fragment's scope.
    Debugger.i("MESFR", " messRead Event");
    // The context and start arguments are the launch defaults.
    BuildersKt.launch(this.fragment, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT,
            (scope, continuation) -> new MessageReadEventHandler(this).handleMessageRead(continuation));
  }

  public MessagesReadObserver(MessagesListFragment messagesListFragment) {
    this.fragment = messagesListFragment;
  }
}
