/*
 * Turns an image Uri into a URL-safe Base64 JPEG string on the default dispatcher. The image is
 * read from the content resolver three times: once for its bounds, once to decode a downsampled
 * bitmap, and once for its EXIF orientation. The bitmap is then turned upright for 90, 180 or 270
 * degree tags, compressed and encoded, and the results of the latest call stay in the fields.
 */
package com.milalia.eptt.android.images

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import app.core.api.AppLog
import app.dispatch.DispatcherProvider
import com.milalia.eptt.jcommon.Debugger
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.withContext

class SendImageHelper (private val cxt: Context , private val dispatcher: DispatcherProvider) {

    private var base64Image: ByteArray? = null

    private var bitmap: Bitmap? = null
    /**
     * -1 marks that no orientation could be read; it maps to no rotation.
     */
    private var exifOrientation = -1

    suspend fun processImage(uri: Uri?): String?{
        return withContext(dispatcher.defaultDispatcher()) {

            val resolver = cxt.contentResolver

            bitmap = if (uri != null) {
                try {
                    val stream1 = resolver.openInputStream(uri)
                    val options = BitmapFactory.Options()
                    // This pass only fills outHeight and outWidth and returns no bitmap, and it
                    // consumes the stream, so a second stream is opened for the real decode.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(stream1, null, options)
                    stream1?.close()
                    val height = options.outHeight
                    val width = options.outWidth
                    Debugger.i(
                        "IU",
                        "Raw image height=$height, width=$width"
                    )
                    var scale = 1
                    // Doubles the sample size until both sides fit within 1000 pixels: 3000x2000
                    // gives 2 (1500x1000, still too wide), then 4 (750x500).
                    while (height / scale > 1000 || width / scale > 1000) {
                        scale *= 2
                    }
                    Debugger.i(
                        "IU",
                        "inSampleSize=$scale"
                    )
                    options.inSampleSize = scale
                    val stream2 = resolver.openInputStream(uri)
                    options.inJustDecodeBounds = false
                    BitmapFactory.decodeStream(stream2, null, options).also { stream2?.close() }
                } catch (e: Exception) {
                    // Any failure to open or decode gives a null bitmap, which skips encoding and
                    // makes the call return null.
                    Debugger.e("IU", "Error loading image", e)
                    null
                }
            } else null


            Debugger.i(
                "SMH", " bitmapDimensions  height ${bitmap?.height} width ${bitmap?.width}"
            )


            val contentResolver: ContentResolver = cxt.contentResolver

            var orientation = -1
            var inputStream: InputStream? = null

            try {
                inputStream = contentResolver.openInputStream(uri!!)
                if (inputStream != null) {
                    val exifInterface = ExifInterface(inputStream)
                    // A missing tag reads as ORIENTATION_NORMAL, which maps to no rotation; only a
                    // null stream or an IOException leaves -1.
                    orientation = exifInterface.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                }
            } catch (e: IOException) {
                AppLog.exception(e)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    AppLog.exception(e)
                }
            }
            exifOrientation = orientation

            Debugger.i("SMH", "current image orientation $exifOrientation")

            base64Image = null

            bitmap?.let { bmp ->
                val angle: Float = when (exifOrientation) {
                    // Only these three tags rotate; mirrored and transposed orientations fall
                    // through to 0 and are encoded as decoded.
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }.toFloat()
                val bmpRot = if (angle != 0f) {
                    val mat = Matrix()
                    mat.setRotate(angle)
                    // Rotating through the matrix swaps width and height for 90 and 270 degrees;
                    // true turns on filtering for the result.
                    Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)
                } else bmp
                val baos = ByteArrayOutputStream()
                try {
                    // Quality 50 trades detail for size; a failure here clears the encoding, so
                    // the call returns null.
                    bmpRot.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                    // flag 8 is Base64.URL_SAFE
                    base64Image = Base64.encode(baos.toByteArray(), 8)
                } catch (e: Exception) {
                    e.printStackTrace()
                    base64Image = null
                }
            }


            Debugger.i(
                "SMH", " image base 64 is $base64Image"
            )

            // When the bitmap is null, no encoding is held and null is returned.
            base64Image?.let { String(it) }
        }

    }

}
