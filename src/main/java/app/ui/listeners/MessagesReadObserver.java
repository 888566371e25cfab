package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MessagesListFragment;
import com.milalia.eptt.android.fragment.MessagesListFragment$observeMessageReadEvent$1$1;
import com.milalia.eptt.jcommon.Debugger;
import app.messaging.model.Placeholder;
import kotlinx.coroutines.BuildersKt;

/**
 * Any read event only logs and starts a coroutine in the fragment's scope; the event payload
 * itself is never looked at.
 */
public final class MessagesReadObserver<T> implements Observer<Placeholder> {

  public final MessagesListFragment fragment;

  @Override
  public final void onChanged(Placeholder placeholder) {
    Debugger.i("MESFR", " messRead Event");
    // The context and start arguments are the launch defaults.
    BuildersKt.launch(this.fragment, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new MessagesListFragment$observeMessageReadEvent$1$1(this, null));
  }

  public MessagesReadObserver(MessagesListFragment messagesListFragment) {
    this.fragment = messagesListFragment;
  }
}
