/*
 * Pairs a Feature key with whether it is supported. NewMessageIconController sends one of these to
 * its FeatureSupportListener for each recognized code.
 */
package app.drawer.dsl;

import com.milalia.eptt.android.managers.Feature;

import kotlin.jvm.internal.Intrinsics;

public final class FeatureSupport {
    public final boolean featureSupported;
    public final Feature featureKey;
    public FeatureSupport(boolean featureSupported, Feature featureKey) {
        this.featureSupported = featureSupported;
        this.featureKey = featureKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Keys are compared with null-tolerant equality, so two null keys match.
            return (obj instanceof FeatureSupport) && this.featureSupported == ((FeatureSupport) obj).featureSupported && Intrinsics.areEqual(this.featureKey, ((FeatureSupport) obj).featureKey);
        }
        return true;
    }

    @Override
    public int hashCode() {
        boolean supported = this.featureSupported;
        if (supported) {
            supported = true;
        }
        int supportedBit = supported ? 1 : 0;
        // Example: supported with a null key hashes to 31, and unsupported with a null key hashes
        // to 0.
        int result = supportedBit * 31;
        Feature feature = this.featureKey;
        return result + (feature != null ? feature.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FeatureSupport(featureSupported=");
        sb.append(this.featureSupported);
        sb.append(", featureKey=");
        sb.append(this.featureKey);
        sb.append(")");
        return sb.toString();
    }
}
