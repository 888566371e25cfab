/*
 * Handles a click on an image tile by toggling the tile's index in the host's selectedTiles,
 * hiding or showing the clicked view to match, and then reporting the new selection count. As a
 * function reference bound to the host, it can be passed wherever a (View, Int) -> Unit is
 * expected.
 */
package com.milalia.eptt.android.adapter

import android.view.View

import app.chat.adapter.CallbackHost

import kotlin.jvm.internal.FunctionReferenceImpl

class ImageTileClick(host: CallbackHost) : FunctionReferenceImpl(
        2, host, CallbackHost::class.java, "onImageTileClick",
        "onImageTileClick(Landroid/view/View;I)V", 0),
        (View, Int) -> Unit {
    override fun invoke(view: View, viewPosition: Int) {
        (receiver as CallbackHost).run {
            var position = viewPosition
            var numFooters = 0
            var numHeaders = 0
            if (hasHeader) { numHeaders ++}
            if (hasFooter) { numFooters ++}

            // tile index without the header and footer rows
            position -= numHeaders
            position -= numFooters

            // A selected index is removed and its view hidden, while an unselected one is added
            // and shown.
            if (selectedTiles.contains(position)) {
                view.visibility = View.GONE
                selectedTiles.remove(position)
            } else {
                view.visibility = View.VISIBLE
                selectedTiles.add(position)
            }
            this.onSelectionChanged(selectedTiles.size)
        }
    }
}
