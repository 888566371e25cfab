/*
 * Maps an integer code from the service listener callback to a feature. Code 0 means messaging,
 * checked through isFeatureAvailable, and code 1 means map, checked through isMapsEnabled. For
 * these two codes it reports a FeatureSupport to the listener. For supported messaging it also
 * registers the icon manager as a message listener.
 */
package app.drawer.dsl;

import app.audio.routing.ServiceListener;
import app.call.ConnectionFacade;
import app.call.ListenerUseCase;

import com.milalia.eptt.android.managers.Feature;
import com.milalia.eptt.android.managers.NewMessageIconManager;
import com.milalia.eptt.jcommon.Debugger;

public final class NewMessageIconController extends ServiceListener {
    public final ConnectionFacade commonUseCase;
    public final ListenerUseCase listenerUseCase;
    public final NewMessageIconManager messageIconManager;
    public FeatureSupportListener listener;

    public NewMessageIconController(ConnectionFacade cuc, ListenerUseCase listenerUsc, NewMessageIconManager messageIconManager) {
        super();

        commonUseCase = cuc;
        listenerUseCase = listenerUsc;
        this.messageIconManager = messageIconManager;
    }

    @Override
    public void onCode(int code) {
        boolean isSupported = true;
        Feature messagingFeature = Feature.MESSAGING;
        Feature mapFeature = Feature.MAP;
        String TAG = "FML";
        Debugger.i(TAG, "featureSupported : feature support for " + code);
        switch (code) {
            case 0:
                isSupported = commonUseCase.isFeatureAvailable();
                break;
            case 1:
                isSupported = commonUseCase.isMapsEnabled();
                break;
            default:
                // Unknown codes are unsupported and get no feature, so they produce no callback.
                isSupported = false;
        }
        Feature feature = null;
        switch (code) {
            case 0:
                feature = messagingFeature;
                break;
            case 1:
                feature = mapFeature;
                break;
            default:
                feature = null;
        }

        // With no listener assigned, nothing is reported and the icon manager is not registered,
        // even if messaging is supported.
        if (listener != null) {
            if (feature == messagingFeature || feature == mapFeature) {
                listener.onFeatureSupported(new FeatureSupport(isSupported, feature));
            }

            if (feature == messagingFeature) {
                if (isSupported) {
                    // Runs on every code-0 event that reports messaging as supported.
                    listenerUseCase.addMessageListener(messageIconManager);
                }
            }
        }
    }
}
