/*
 * Shows the images list as thumbnails loaded by Glide, each with two click targets wired to
 * UriClickListener with the holder and the image's Uri. The list is replaced through the images
 * setter or shrunk one item at a time by removeImage. Both report the new count to countChanged,
 * so the caller can follow how many images are attached.
 */
package app.chat.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ImageAttachmentBinding
import com.bluebirdcorp.eptt.android.R
import com.bumptech.glide.Glide
import unnamed.UriClickListener

/**
 * The images attached to the message being composed, as a row of thumbnails. Tapping a thumbnail
 * hands its image to the listener (to edit it); its detach button removes it. Every change of the
 * number of images is reported to countChanged.
 */
class ImageAttachmentAdapter(
    private val countChanged: (Int) -> Unit,
    private val context: Context
) : RecyclerView.Adapter<ImageAttachmentAdapter.ImageViewHolder>() {

    interface ImageAttachmentListener {
        fun onRemove(clickedImage: Uri)
    }

    lateinit var listener: ImageAttachmentListener

    /**
     * Only assigning a new list redraws and reports its size; changing the list in place does
     * neither.
     */
    var images: ArrayList<Uri> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
            countChanged(value.size)
        }

    class ImageViewHolder(
        val binding: ImageAttachmentBinding,
        @JvmField val adapter: ImageAttachmentAdapter
    ) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val binding: ImageAttachmentBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.image_attachment_view, parent, false
        )
        return ImageViewHolder(binding, this)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val uri = images[position]
        val thumbnail = holder.binding.firstIcon
        // Glide clears any earlier load on this view, so a recycled thumbnail does not keep
        // showing a previous image.
        Glide.with(thumbnail).load(uri).into(thumbnail)
        thumbnail.setOnClickListener(UriClickListener(0, holder, uri))
        holder.binding.secondIcon.setOnClickListener(UriClickListener(1, holder, uri))
    }

    fun removeImage(position: Int) {
        // A holder that is no longer bound reports NO_POSITION (-1); nothing is removed then.
        if (position < 0 || position >= images.size) return
        images.removeAt(position)
        // Only the removed row is animated out; for example, with three images, removing position
        // 1 leaves two and countChanged gets 2.
        notifyItemRemoved(position)
        countChanged(images.size)
    }
}
