/*
 * Shows or hides a map panel in the owning MapFragment's activity from an observed Boolean. Kind 0
 * drives the configuration panel layout and kind 1 the contexts panel layout. true sets VISIBLE
 * and false sets GONE, so a hidden panel takes no layout space. Nothing happens while the fragment
 * has no activity or the layout is not found in it.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.MapFragment;

import kotlin.jvm.internal.Intrinsics;

public final class MapVisibilityObserver<T> implements Observer {

    public final int kind;
    public final Object owner;

    public MapVisibilityObserver(final int kind, final Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onChanged(final Object t) {
        final int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                // Any kind other than 0 and 1 throws NullPointerException.
                throw null;
            }
            final Boolean b = (Boolean)t;
            final Activity activity = ((MapFragment)this.owner).getActivity();
            // getActivity is null while the fragment is not attached, so updates arriving then are
            // dropped.
            if (activity != null) {
                final View viewById = activity.findViewById(R.id.map_contexts_frag_layout);
                if (viewById != null) {
                    // A null Boolean throws NullPointerException here, before it would be unboxed.
                    Intrinsics.checkNotNullExpressionValue((Object)b, "it");
                    int visibility;
                    if (b) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.GONE;
                    }
                    viewById.setVisibility(visibility);
                }
            }
        }
        else {
            final Boolean b2 = (Boolean)t;
            final Activity activity2 = ((MapFragment)this.owner).getActivity();
            if (activity2 != null) {
                final View viewById2 = activity2.findViewById(R.id.map_configuration_frag_layout);
                if (viewById2 != null) {
                    Intrinsics.checkNotNullExpressionValue((Object)b2, "it");
                    int visibility2;
                    if (b2) {
                        visibility2 = View.VISIBLE;
                    }
                    else {
                        visibility2 = View.GONE;
                    }
                    viewById2.setVisibility(visibility2);
                }
            }
        }
    }
}
