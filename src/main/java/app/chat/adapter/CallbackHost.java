/*
 * Drives a picker grid in which optional camera and photo tiles come first and the images at uris
 * follow, each loaded with Glide and marked when selected. getItemCount and getItemViewType derive
 * positions from the two flags, onCreateViewHolder builds a holder per view type, and
 * onBindViewHolder maps a position back to a uri index. Selection lives in selectedPositions,
 * keyed by adapter position; each tap toggles it there, shows or hides the marker, and reports the
 * new count through onSelectionCountChanged.
 */
package app.chat.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.ImagePairBaseBinding;
import app.ui.binding.ImageViewBaseBinding;

import com.bluebirdcorp.eptt.android.R;
import com.bumptech.glide.Glide;

import java.util.HashSet;
import java.util.List;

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
     * Starts empty; after replacing it the adapter must be notified so the counts below stay in
     * step.
     */
    public List<? extends Uri> uris;
    public final boolean hasCameraItem;
    public final boolean hasPhotoItem;
    public final Function1<UiState, Unit> onItemClick;
    public final Function1<Integer, Unit> onSelectionCountChanged;

    /**
     * Holds adapter positions, not uri indexes, so with both tiles present the first image is
     * stored as 2.
     */
    public HashSet<Integer> selectedPositions;

    public CallbackHost(
        final boolean hasCameraItem,
        final boolean hasPhotoItem,
        final Function1<? super UiState, Unit> clickListener,
        final Function1<? super Integer, Unit> selectionCountChanged) {

        super();
        Intrinsics.checkNotNullParameter(clickListener, "clickListener");
        Intrinsics.checkNotNullParameter(selectionCountChanged, "selectionCountChanged");
        this.hasCameraItem = hasCameraItem;
        this.hasPhotoItem = hasPhotoItem;
        this.onItemClick = (Function1<UiState, Unit>) clickListener;
        onSelectionCountChanged = (Function1<Integer, Unit>) selectionCountChanged;
        this.uris = EmptyList.INSTANCE;
        this.selectedPositions = new HashSet<>();
    }

    @Override
    public int getItemCount() {
        // Each present tile adds one row; for example three uris with both tiles give five rows.
        return this.uris.size() + (hasCameraItem? 1 : 0) + (hasPhotoItem? 1 : 0);
    }

    @Override
    public int getItemViewType(final int n) {
        // Type 1 is the camera tile at position 0, type 2 the photo tile right after it (position
        // 0 when there is no camera tile), and type 3 every image. With only the photo tile,
        // position 0 is type 2 and position 1 is the first image.
        return (hasCameraItem && n == 0) ? 1 : (hasPhotoItem && n == (hasCameraItem ? 1 : 0)) ? 2 : 3;
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder _holder, final int n) {
        MediaViewHolder holder = (MediaViewHolder) _holder;

        Intrinsics.checkNotNullParameter(holder, "holder");
        // Subtracts the tiles in front of the images: with both tiles present, position 2 becomes
        // uri index 0. Tile rows compute a negative index but never use it, since only image
        // holders go further.
        int uriIndex = n - (hasPhotoItem ? 1 : 0) - (hasCameraItem ? 1 : 0);
        MediaViewHolder.ImageViewHolder imageHolder = null;
        if (holder instanceof MediaViewHolder.ImageViewHolder) {
            imageHolder = (MediaViewHolder.ImageViewHolder) holder;
        }

        if (imageHolder != null) {
            // The handler is rebuilt on each bind and stored in the holder, which calls it with
            // its marker view and its adapter position at tap time.
            final Function2<View, Integer, Unit> _clickHandler = (selector, position) -> {
                // A tap toggles the row's selection; the marker shows it at once.
                if (!selectedPositions.remove(position)) {
                    selectedPositions.add(position);
                }
                selector.setVisibility(selectedPositions.contains(position) ? 0 : 8);
                onSelectionCountChanged.invoke(selectedPositions.size());
                return Unit.INSTANCE;
            };

            final Uri uri = this.uris.get(uriIndex);
            // Marker state is restored on every bind, since a recycled holder may still show
            // another row's marker.
            final boolean selected = this.selectedPositions.contains(n);

            Intrinsics.checkNotNullParameter(_clickHandler, "clickListener");
            Intrinsics.checkNotNullParameter(uri, "uri");
            imageHolder.clickHandler = _clickHandler;
            View selectorView = imageHolder.binding.secondImage;
            Intrinsics.checkNotNullExpressionValue(selectorView, "binding.ivSelect");
            selectorView.setVisibility(selected ? 0 : 8);
            ImageView imageView = imageHolder.binding.firstImage;

            // Glide loads the image into this view; a later load into the same view replaces the
            // earlier request.
            Glide.with(imageView).load(uri).into(imageView);
        }

    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MediaViewHolder holder;

        // The camera and photo tiles share one layout and differ only in the holder type and in
        // the first argument given to ActionEventDispatcher, 0 for the camera tile and 1 for the
        // photo tile.
        if (viewType == 1) {
            int includeId = ImageViewBaseBinding.includeId;
            DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
            ImageViewBaseBinding binding = (ImageViewBaseBinding) DataBindingUtil.inflate(
                inflater, R.layout.camera_gallery_icon_view, parent, false, null);
            Intrinsics.checkNotNullExpressionValue(binding, "CameraGalleryIconViewBin\u2026te(inflater,parent,false)");
            ActionEventDispatcher clickListener = new ActionEventDispatcher(0, this);
            holder = new MediaViewHolder.CameraIconHolder(binding, clickListener);

        } else if (viewType == 2) {
            int includeId = ImageViewBaseBinding.includeId;
            DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
            ImageViewBaseBinding binding = (ImageViewBaseBinding) DataBindingUtil.inflate(
                inflater, R.layout.camera_gallery_icon_view, parent, false, null);
            Intrinsics.checkNotNullExpressionValue(binding, "CameraGalleryIconViewBin\u2026te(inflater,parent,false)");
            ActionEventDispatcher clickListener = new ActionEventDispatcher(1, this);
            holder = new MediaViewHolder.PhotoIconHolder(binding, clickListener);

        } else if (viewType == 3) {
            int includeId = ImagePairBaseBinding.includeId;
            DataBindingComponent bindingComponent = DataBindingUtil.getDefaultComponent();
            ImagePairBaseBinding binding = (ImagePairBaseBinding) DataBindingUtil.inflate(
                inflater, R.layout.image_view, parent, false, null);
            Intrinsics.checkNotNullExpressionValue(binding, "ImageViewBinding.inflate(inflater,parent,false)");
            holder = new MediaViewHolder.ImageViewHolder(binding);

        } else {
            // Any type other than 1 to 3 cannot come from getItemViewType and is reported as an
            // IllegalStateException.
            final String message = "Unknown viewType " + viewType;
            throw new IllegalStateException(message);
        }

        return holder;
    }

}
