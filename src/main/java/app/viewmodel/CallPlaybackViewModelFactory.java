/*
 * Creates a new CallPlaybackViewModel on every get() call by resolving a TalkBurstRecorder from
 * the stored provider; the result is typed Object, so callers must cast it.
 */
package app.viewmodel;

import app.call.TalkBurstRecorder;

import javax.inject.Provider;

public final class CallPlaybackViewModelFactory
      implements Provider {
   public final Provider<TalkBurstRecorder> callPlaybackProvider;

   public CallPlaybackViewModelFactory(Provider<TalkBurstRecorder> callPlaybackProvider) {
      super();
      this.callPlaybackProvider = callPlaybackProvider;
   }

   @Override
   public Object get() {
      TalkBurstRecorder callPlayback = this.callPlaybackProvider.get();
      return new CallPlaybackViewModel(callPlayback);
   }


}
