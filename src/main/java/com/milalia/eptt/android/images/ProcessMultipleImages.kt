package com.milalia.eptt.android.images

import android.net.Uri
import com.milalia.eptt.jcommon.Debugger

suspend fun processMultipleImages(helper: SendImageHelper,uris: ArrayList<Uri>): ArrayList<String> {

    val base64ImageList = ArrayList<String>()

    // Every element is cast to Uri, so an element of any other type throws a ClassCastException.
    for (uri in uris.drop(1)){
        val base64Image = helper.processImage(uri as Uri)

        // Skips null results and exact duplicates, so identical images are only sent once.
        if (!base64ImageList.contains(base64Image) && base64Image!=null) {
            Debugger.i("SMH" ,"adding the image")
            base64ImageList.add(base64Image)
        }
    }
    return base64ImageList
}
