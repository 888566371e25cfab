/*
 * Receives NewMessageIconController's per-feature result: the feature key and whether it is
 * supported.
 */
package app.drawer.dsl;

public interface FeatureSupportListener {
    void onFeatureSupported(FeatureSupport featureSupport);
}
