package app.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ImagePairBaseBinding;
import app.ui.binding.ImageViewBaseBinding;

import b.f.a.e$a;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.adapter.ImageAdapter$onBindViewHolder$1;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import unnamed.ActionEventDispatcher;

/**
 * Adapter for an image picker grid: optional camera and gallery entries come first,
 * followed by selectable thumbnails loaded from the given URIs.
 */
@SuppressWarnings("LocalVariableName")
public final class CallbackHost
extends RecyclerView.Adapter {

    /**
     * Starts empty. Every position after the camera and gallery entries indexes into this list.
     */
    public List<? extends Uri> uris;
    public final boolean hasCameraItem;
    public final boolean hasPhotoItem;
    public final Function1<UiState, Unit> onItemClick;
    public final Function1<Integer, Unit> onSelectionCountChanged;

    /**
     * Holds adapter positions, not indexes into uris, because binding checks it with the row
     * position.
     */
    public HashSet<Integer> selectedPositions;

    /**
     * Both listeners must be non-null. The list starts empty and nothing is selected.
     */
    public CallbackHost(
        final boolean hasCameraItem,
        final boolean hasPhotoItem,
        final Function1<? super UiState, Unit> clickListener,
        final Function1<? super Integer, Unit> selectionCountChanged) {

        super();
        Intrinsics.d(clickListener, "clickListener");
        Intrinsics.d(selectionCountChanged, "selectionCountChanged");
        this.hasCameraItem = hasCameraItem;
        this.hasPhotoItem = hasPhotoItem;
        this.onItemClick = (Function1<UiState, Unit>) clickListener;
        onSelectionCountChanged = (Function1<Integer, Unit>) selectionCountChanged;
        this.uris = EmptyList.INSTANCE;
        this.selectedPositions = new HashSet<>();
    }

    @Override
    public int getItemCount() {
        // One row per URI plus one for each enabled icon entry. For example, 5 URIs with both
        // icons enabled give 7 rows.
        return this.uris.size() + (hasCameraItem? 1 : 0) + (hasPhotoItem? 1 : 0);
    }

    @Override
    public int getItemViewType(final int n) {
        // 1 is the camera icon, 2 is the gallery icon and 3 is a thumbnail. With both icons
        // enabled, position 0 gives 1, position 1 gives 2, and positions 2 and up give 3.
        return (n == 0) ? 1 : ((n == 1) && hasPhotoItem) ? 2 : 3;
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder _holder, final int n) {
        MediaViewHolder holder = (MediaViewHolder) _holder;

        Intrinsics.d(holder, "holder");
        // Skips the leading icon entries. With both enabled, row 2 maps to URI 0 and row 6 maps to
        // URI 4.
        int uriIndex = n - (hasPhotoItem ? 1 : 0) - (hasCameraItem ? 1 : 0);
        MediaViewHolder.ImageViewHolder imageHolder = null;
        // Only thumbnail rows load an image. Icon rows are fully set up when their holder is
        // created.
        if (holder instanceof MediaViewHolder.ImageViewHolder) {
            imageHolder = (MediaViewHolder.ImageViewHolder) holder;
        }

        if (imageHolder != null) {
            // Reassigned on every bind because holders are recycled across positions.
            final Function2<View, Integer, Unit>
                _clickHandler = new ImageAdapter$onBindViewHolder$1(this);

            final Uri uri = this.uris.get(uriIndex);
            // Selection is looked up by row position, so it stays with the row and not with the
            // URI.
            final boolean selected = this.selectedPositions.contains(n);

            Intrinsics.d(_clickHandler, "clickListener");
            Intrinsics.d(uri, "uri");
            imageHolder.clickHandler = _clickHandler;
            View selectorView = imageHolder.binding.secondImage;
            Intrinsics.c(selectorView, "binding.ivSelect");
            // 0 is VISIBLE and 8 is GONE, so the marker shows only on selected rows.
            selectorView.setVisibility(selected ? 0 : 8);
            View targetView = imageHolder.binding.firstImage;

            Context context = targetView.getContext();
            Objects.requireNonNull(context,
                "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");

            b.f.a.k.l retriever = b.f.a.b_2.b(context).m;
            Objects.requireNonNull(retriever);

            b.f.a.f glideRequestManager;
            // When this check holds, the request manager is tied to the application context and
            // not to any screen.
            if (b.f.a.p.j.g()) {
                glideRequestManager = retriever.f(targetView.getContext().getApplicationContext());
            } else {
                Objects.requireNonNull(targetView.getContext(),
                    "Unable to obtain a request manager for a view without a Context");
                // Otherwise the owner is resolved from the view's context. With no activity, the
                // application context is used.
                Activity activity = b.f.a.k.l.a(targetView.getContext());
                if (activity != null) {
                    if (activity instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity) activity;
                        // The view-to-fragment map is filled just for this lookup and cleared
                        // afterwards, so it keeps no views between binds.
                        retriever.g.clear();
                        b.f.a.k.l.c(fragmentActivity.E().M(), retriever.g);
                        View contentView = fragmentActivity.findViewById(android.R.id.content);
                        Fragment fragment = null;
                        // walk up from the image view until a view owned by a fragment is found
                        for (; !targetView.equals(contentView); targetView = (View) targetView.getParent()) {
                            // The walk stops at the content view, at the first view owned by a
                            // fragment, or when the parent is not a View.
                            fragment = retriever.g.getOrDefault(targetView, null);
                            if (fragment != null || !(targetView.getParent() instanceof View)) {
                                break;
                            }
                        }
                        retriever.g.clear();
                        if (fragment != null) {
                            // The owning fragment must be attached before a load can start.
                            Objects.requireNonNull(fragment.Y0(),
                                "You cannot start a load on a fragment before it is attached or after it is destroyed");
                            if (b.f.a.p.j.g()) {
                                glideRequestManager = retriever.f(fragment.Y0().getApplicationContext());
                            } else {
                                FragmentManager fragmentManager = fragment.X0();
                                glideRequestManager = retriever.k(fragment.Y0(), fragmentManager, fragment, fragment.z1());
                            }
                        } else {
                            // No fragment owns the view, so the request is scoped to the activity.
                            glideRequestManager = retriever.g(fragmentActivity);
                        }
                    } else {
                        // Same walk for platform fragments, using the second map.
                        retriever.h.clear();
                        retriever.b(activity.getFragmentManager(), retriever.h);
                        View contentView = activity.findViewById(android.R.id.content);
                        android.app.Fragment fragment = null;
                        for (; !targetView.equals(contentView); targetView = (View) targetView.getParent()) {
                            fragment = retriever.h.getOrDefault(targetView, null);
                            if (fragment != null || !(targetView.getParent() instanceof View)) {
                                break;
                            }
                        }
                        retriever.h.clear();
                        if (fragment == null) {
                            glideRequestManager = retriever.e(activity);
                        } else {
                            if (fragment.getActivity() == null) {
                                throw new IllegalArgumentException("You cannot start a load on a fragment before it is attached");
                            }
                            if (!b.f.a.p.j.g()) {
                                android.app.FragmentManager childFragmentManager = fragment.getChildFragmentManager();
                                glideRequestManager = retriever.d(fragment.getActivity(), childFragmentManager, fragment, fragment.isVisible());
                            } else {
                                glideRequestManager = retriever.f(fragment.getActivity().getApplicationContext());
                            }
                        }
                    }
                } else {
                    glideRequestManager = retriever.f(targetView.getContext().getApplicationContext());
                }
            }

            Objects.requireNonNull(glideRequestManager);
            // The builder is created for Drawable, so the Drawable target branch is the one taken
            // below.
            b.f.a.e requestBuilder = new b.f.a.e<>(glideRequestManager.g, glideRequestManager, Drawable.class, glideRequestManager.h);
            requestBuilder.K = uri;
            requestBuilder.N = true;
            ImageView imageView = imageHolder.binding.firstImage;

            b.f.a.n.a_2 requestOptions = null;
            b.f.a.p.j.a();
            Objects.requireNonNull(imageView, "Argument must not be null");
            if (!b.f.a.n.a_2.g(requestBuilder.f, 2048) && requestBuilder.s) {
                // A null scale type gives -1, which falls to the default branch and keeps the
                // builder unchanged.
                int scaleTypeCase = imageView.getScaleType() == null ? -1 :
                            e$a.$SwitchMap$android$widget$ImageView$ScaleType[imageView.getScaleType().ordinal()];
                switch (scaleTypeCase) {
                    case 1:
                        requestOptions = requestBuilder.b_5().h(b.f.a.j.r.c.k.c, new b.f.a.j.r.c.i());
                        break;
                    case 2:
                        requestOptions = requestBuilder.b_5().h(b.f.a.j.r.c.k.b_4, new b.f.a.j.r.c.j());
                        requestOptions.D = true;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        requestOptions = requestBuilder.b_5().h(b.f.a.j.r.c.k.a, new b.f.a.j.r.c.p());
                        requestOptions.D = true;
                        break;
                    case 6:
                        requestOptions = requestBuilder.b_5().h(b.f.a.j.r.c.k.b_4, new b.f.a.j.r.c.j());
                        requestOptions.D = true;
                        break;
                    default:

                    requestOptions = requestBuilder;
                    }
            } else {
                requestOptions = requestBuilder;
            }
            b.f.a.d glideContext = requestBuilder.I;
            Class transcodeClass = requestBuilder.H;
            Objects.requireNonNull(glideContext.d);
            b.f.a.n.h.e target;
            if (Bitmap.class.equals(transcodeClass)) {
                // Any class that is neither Bitmap nor assignable to Drawable throws.
                target = new b.f.a.n.h.b_2(imageView);
            } else {
                if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                    throw new IllegalArgumentException("Unhandled class: " + transcodeClass + ", try .as*(Class).transcode(ResourceTranscoder)");
                }

                target = new b.f.a.n.h.d(imageView);
            }

            // Starts the load into the thumbnail view. It replaces whatever the recycled view
            // showed before.
            requestBuilder.u(target, null, requestOptions, b.f.a.p.e.a);
        }

    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        Intrinsics.d(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MediaViewHolder holder;

        // Camera and gallery rows share the icon layout. They differ only in holder type and in
        // the dispatcher argument, 0 or 1.
        if (viewType == 1) {
            int includeId = ImageViewBaseBinding.includeId;
            s0.k.b_2 bindingComponent = s0.k.d.a;
            ImageViewBaseBinding binding = (ImageViewBaseBinding) ViewDataBinding.f(
                inflater, R.layout.camera_gallery_icon_view, parent, false, null);
            Intrinsics.c(binding, "CameraGalleryIconViewBin\u2026te(inflater,parent,false)");
            ActionEventDispatcher clickListener = new ActionEventDispatcher(0, this);
            holder = new MediaViewHolder.CameraIconHolder(binding, clickListener);

        } else if (viewType == 2) {
            int includeId = ImageViewBaseBinding.includeId;
            s0.k.b_2 bindingComponent = s0.k.d.a;
            ImageViewBaseBinding binding = (ImageViewBaseBinding) ViewDataBinding.f(
                inflater, R.layout.camera_gallery_icon_view, parent, false, null);
            Intrinsics.c(binding, "CameraGalleryIconViewBin\u2026te(inflater,parent,false)");
            ActionEventDispatcher clickListener = new ActionEventDispatcher(1, this);
            holder = new MediaViewHolder.PhotoIconHolder(binding, clickListener);

        } else if (viewType == 3) {
            int includeId = ImagePairBaseBinding.includeId;
            s0.k.b_2 bindingComponent = s0.k.d.a;
            ImagePairBaseBinding binding = (ImagePairBaseBinding) ViewDataBinding.f(
                inflater, R.layout.image_view, parent, false, null);
            Intrinsics.c(binding, "ImageViewBinding.inflate(inflater,parent,false)");
            holder = new MediaViewHolder.ImageViewHolder(binding);

        } else {
            final String message = "Unknown viewType " + viewType;
            throw new IllegalStateException(message);
        }

        return holder;
    }

}
