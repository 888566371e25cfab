/*
 * Acts as a one-shot listener. When the core service reports a list, it clears the highlight on
 * the channel it was built with and pushes that channel to the channel list use case as updated.
 * It then detaches itself from the service manager, so later list events do not reach it.
 */
package app.domain.channels;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceListener;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.List;

public final class ChannelFetchCallback extends ServiceListener {
   public final CoreServiceManager manager;
   public final ChannelListUseCase channelListUseCase;
   public final ESChatChannel channel;

   public ChannelFetchCallback(CoreServiceManager manager, ChannelListUseCase channelListUseCase, ESChatChannel channel) {
      super();
      this.manager = manager;
      this.channelListUseCase = channelListUseCase;
      this.channel = channel;
   }

   @Override
   public void onList(List list) {
      ESChatChannel fetchedChannel = channel;
      fetchedChannel.highlighted = false;
      channelListUseCase.notifyChannelUpdated(fetchedChannel);
      // Removal comes last, after the update has been sent, so that no later list delivery repeats
      // the notification.
      manager.removeListener(this);
   }
}
