/*
 * Reports the bound core service's activation and sign-in state to the activation screen and lets
 * it restart registration or replace the pending OAuth sign-in. Every getter follows
 * ESChatServiceConnection.bound, then the service binder, then its core manager, and returns null,
 * false or an empty string when any link is missing. The constructor makes itself
 * ActivationListener's target, so the core's status codes, error events and sign-in alerts land in
 * this instance's LiveData fields. Those fields are filled with postValue, so callbacks may come
 * from any thread and observers get the values on the main thread.
 */
package app.viewmodel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.audio.routing.ServiceListener;
import app.call.ConfigurationUpdater;
import app.call.ConnectionFacade;
import app.ui.status.SingleEvent;
import app.call.events.ErrorEvent;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.viewmodel.InitViewModel;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.jcommon.Debugger;
import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;

public final class ActivationViewModel extends ViewModel {

  @NonNull
  public final ConnectionFacade commonUseCase;
  @NonNull
  public final ConfigurationUpdater configurationUseCase;

  /**
   * Receives one ErrorEvent per ActivationListener.onStatus call; activationState is the same
   * object, typed as read-only LiveData for observers.
   */
  public final SingleEvent<ErrorEvent> activationStateSource = new SingleEvent<>();
  public final LiveData<ErrorEvent> activationState = activationStateSource;
  public String deviceId;
  public boolean configLoaded, autoActivate, activating;
  /**
   * Filled only by enableActivationButton, which always posts enable=true with the given init
   * state.
   */
  public final MutableLiveData<EnableState> enableButtonState = new MutableLiveData<>();
  public final LiveData<EnableState> enableButton = enableButtonState;
  public final SingleEvent<AuthRequest> authRequestSource = new SingleEvent<>();
  /**
   * The same object as authRequestSource, typed as MutableLiveData; ActivationListener.onAlert
   * posts an AuthRequest here for each sign-in alert.
   */
  public final MutableLiveData<AuthRequest> authRequest = authRequestSource;
  /**
   * Holds the raw integer that ActivationListener.onCode receives, with no mapping.
   */
  public final MutableLiveData<Integer> errorState = new MutableLiveData<>();
  /** An activation code waits for the core's answer. */
  public boolean activationPending;
  /** The next activation replaces the current one instead of starting a first one. */
  public boolean reactivate;
  public String currentActivationCode;

  public ActivationViewModel(@NonNull final ConnectionFacade commonUseCase,
                             @NonNull final ConfigurationUpdater configurationUseCase) {
    this.commonUseCase = commonUseCase;
    this.configurationUseCase = configurationUseCase;
    // The listener keeps one static view model, so the most recently constructed instance takes
    // over every later callback and earlier instances stop getting them.
    ActivationListener.INSTANCE.viewModel = this;
  }

  public final Configuration.ProvisionInfo getProvisionInfo() {
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    Configuration.ProvisionInfo info = null;
    // Any missing link in bound, binder, core chain leaves info null.
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null) {
          info = manager.configManager.getProvisionInfo();
        }
      }
    }
    return info;
  }

  public final Configuration getRawConfig() {
    Debugger.i("AVM", "getRawConfig avm");
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    Configuration configuration = null;
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null) {
          configuration = manager.getConfiguration();
        }
      }
    }
    return configuration;
  }

  public final boolean isActivated() {
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    Boolean activated = null;
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null) {
          activated = manager.isCoreConnected();
        }
      }
    }
    // A missing service or core manager yields null here, which is reported as not activated.
    return activated != null ? activated.booleanValue() : false;
  }

  /**
   * Registers again with the stored provisioning data (after a sign-out), the way startCore does
   * when provisioning info exists. Does nothing unless the service is bound and its core manager
   * exists.
   */
  public final void startCoreWithProvisionConfig() {
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null) {
          Debugger.i("ESCMan", "startCore with provisionConfig");
          // The logcat snapshot is stored before registration starts, so it holds the log up to
          // this restart.
          manager.logWriter.storeLogcat("logcat-startcore.txt");
          // The bridge is reset only when it exists; doRegister runs either way.
          if (manager.serviceBridge != null) {
            manager.serviceBridge.reset();
          }
          manager.doRegister();
        }
      }
    }
  }

  /**
   * The sign-in page the core waits for (ConfigUpdater keeps its url as the pending code), or null.
   */
  @Nullable
  public final String getOauthUserCode() {
    // bound is checked before the binder is read; the nullable core manager is handled by the
    // return line.
    final CoreServiceManager manager = ESChatServiceConnection.bound && ESChatServiceConnection.service != null
        ? ESChatServiceConnection.service.service.core : null;
    return manager != null ? manager.pendingCode : null;
  }

  /**
   * The response type of that sign-in ("code" or "token"), kept as the pending address, or null.
   */
  @Nullable
  public final String getOauthDeviceCode() {
    final CoreServiceManager manager = ESChatServiceConnection.bound && ESChatServiceConnection.service != null
        ? ESChatServiceConnection.service.service.core : null;
    return manager != null ? manager.pendingAddress : null;
  }

  /**
   * Replaces the pending sign-in; null drops it. Does nothing while the service is unbound.
   */
  public final void updateOauthSession(@Nullable final AuthRequest request) {
    final CoreServiceManager manager = ESChatServiceConnection.bound && ESChatServiceConnection.service != null
        ? ESChatServiceConnection.service.service.core : null;
    if (manager != null) {
      // Both pending fields are written together, so the url and method always describe the same
      // request; a null request clears both.
      manager.pendingCode = request != null ? request.url : null;
      manager.pendingAddress = request != null ? request.method : null;
    }
  }

  /**
   * Whether the configuration in use came through OAuth; null while the service is unbound.
   */
  @Nullable
  public final Boolean isOAuthSession() {
    final CoreServiceManager manager = ESChatServiceConnection.bound && ESChatServiceConnection.service != null
        ? ESChatServiceConnection.service.service.core : null;
    // Null, not false, means the answer is unknown because the service is not reachable.
    return manager != null ? Helpers.isValidOAuthConfig(manager.getConfiguration()) : null;
  }

  public final void enableActivationButton(@NonNull final InitViewModel.InitState initState) {
    Debugger.i("AVM", "enableActivationButton initState=" + initState);
    // postValue may be called off the main thread; several quick posts can collapse so observers
    // see only the last.
    enableButtonState.postValue(new EnableState(true, initState));
  }

  public final String getDeviceId() {
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    String result = null;
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null) {
          result = manager.getImei();
        }
      }
    }
    // A core manager that reports "UNKNOWN" is treated like a missing one: getImei returning
    // "UNKNOWN" makes this return "".
    return result != null && !result.equals("UNKNOWN") ? result : "";
  }

  @Nullable
  public final String getUserName() {
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    String result = null;
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        // The configuration is null-checked before its username is read; a null configuration
        // leaves the result null.
        if (manager != null && manager.getConfiguration() != null) {
          result = manager.getConfiguration().username;
        }
      }
    }
    return result;
  }

  @Nullable
  public final String getServerAddress() {
    final ESChatServiceConnection instance = ESChatServiceConnection.INSTANCE;
    String result = null;
    if (ESChatServiceConnection.bound) {
      final ServiceBinder binder = ESChatServiceConnection.service;
      if (binder != null) {
        final CoreServiceManager manager = binder.service.core;
        if (manager != null && manager.getConfiguration() != null) {
          result = manager.getConfiguration().serverName;
        }
      }
    }
    return result;
  }

  /**
   * Value object for the button state, compared by both fields so equal states match.
   */
  public static final class EnableState {
    public final boolean enable;
    @NonNull
    public final InitViewModel.InitState initState;

    public EnableState(final boolean enable, @NonNull final InitViewModel.InitState initState) {
      this.enable = enable;
      this.initState = initState;
    }

    @Override
    public boolean equals(final Object other) {
      if (this != other) {
        if (other instanceof EnableState) {
          final EnableState otherState = (EnableState) other;
          // Intrinsics.areEqual compares the init states with equals and accepts nulls on either
          // side.
          if (enable == otherState.enable && Intrinsics.areEqual(initState, otherState.initState)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public int hashCode() {
      int enableHash = enable ? 1 : 0;
      // Example: enable true and an initState whose hash is 7 give 1 * 31 + 7 = 38; enable false
      // gives 7.
      return enableHash * 31 + (initState != null ? initState.hashCode() : 0);
    }

    @Override
    public String toString() {
      return "EnableState(enable=" + enable + ", initState=" + initState + ")";
    }
  }

  /**
   * One sign-in request from the core: the url to open and the method string passed with it.
   */
  public static final class AuthRequest {
    public final String url;
    public final String method;

    public AuthRequest(final String url, final String method) {
      // Throws at once on a null argument, so url and method are never null in a built request.
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(method, "method");
      this.url = url;
      this.method = method;
    }

  }

  /**
   * Singleton bridge from core service callbacks to whichever ActivationViewModel was constructed
   * last.
   */
  public static final class ActivationListener extends ServiceListener {
    public static final ActivationListener INSTANCE;
    /**
     * Set by the ActivationViewModel constructor; null until the first one is built.
     */
    public static ActivationViewModel viewModel;

    @Override
    public void onStatus(final int cid, final String err) {
      Debugger.e("AVM", "activation vm error: " + ErrorCode.getName(cid));
      final ActivationViewModel vm = viewModel;
      if (vm != null) {
        final SingleEvent<ErrorEvent> source = vm.activationStateSource;
        if (source != null) {
          // Each status becomes a fresh ErrorEvent carrying the code and its text.
          source.postValue(new ErrorEvent(cid, err));
          return;
        }
      }
      // Reached only when no view model is registered, so the error is logged and dropped.
      Debugger.e("AVM", "skip null: activation vm error: " + ErrorCode.getName(cid));
    }

    @Override
    public void onCode(final int code) {
      final ActivationViewModel vm = viewModel;
      if (vm != null) {
        MutableLiveData<Integer> error = vm.errorState;
        if (error != null) {
          // Nothing is posted when no view model is registered.
          error.postValue(code);
        }
      }
    }

    @Override
    public void onAlert(@NotNull final String url, @NotNull final String method) {
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(method, "method");
      Debugger.i("AVM", "viewUserAuthentication: url: " + url + ", method=" + method);
      ActivationViewModel vm = viewModel;
      if (vm != null) {
        SingleEvent requestSource = vm.authRequestSource;
        if (requestSource != null) {
          // A new AuthRequest is posted for each alert, so repeated alerts reach observers again.
          requestSource.postValue(new AuthRequest(url, method));
        }
      }
    }

    static {
      // Built when the class is first loaded, which the ActivationViewModel constructor triggers
      // by reading INSTANCE.
      ActivationListener me = new ActivationListener();
      INSTANCE = me;
    }
  }
}
