/*
 * Click handler for an image attachment row, where owner is the ImageViewHolder. Kind 1 removes
 * the image at the holder's current position from its adapter. Kind 0 instead reports the stored
 * uri to the adapter's listener through onRemove. Other kinds throw NullPointerException.
 */
package unnamed;

import android.net.Uri;
import android.view.View;

import app.chat.adapter.ImageAttachmentAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class UriClickListener implements View.OnClickListener {

    public final int kind;
    public final Object owner;
    /**
     * Used only by kind 0, where it is cast to Uri.
     */
    public final Object uri;

    public UriClickListener(final int kind, final Object owner, final Object uri) {
        this.kind = kind;
        this.owner = owner;
        this.uri = uri;
    }

    public final void onClick(final View view) {
        final int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            final ImageAttachmentAdapter.ImageViewHolder imageViewHolder = (ImageAttachmentAdapter.ImageViewHolder)this.owner;
            imageViewHolder.adapter.removeImage(imageViewHolder.getPosition());
        }
        else {
            final ImageAttachmentAdapter.ImageViewHolder imageViewHolder2 = (ImageAttachmentAdapter.ImageViewHolder)this.owner;
            final ImageAttachmentAdapter.ImageAttachmentListener listener = imageViewHolder2.adapter.listener;
            // listener is late-initialized, so a click before it is set throws
            // UninitializedPropertyAccessException.
            if (listener != null) {
                listener.onRemove((Uri)this.uri);
            }
            else {
                Intrinsics.throwUninitializedPropertyAccessException("listener");
                throw null;
            }
        }
    }
}
