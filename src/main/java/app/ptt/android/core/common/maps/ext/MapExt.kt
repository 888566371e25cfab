package app.ptt.android.core.common.maps.ext

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlin.math.roundToInt

/**
 * Pixels for the given density-independent pixels on this fragment's screen.
 */
fun Fragment.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()

/**
 * The drawable as a map marker icon, at its intrinsic size; null when there is no such drawable.
 * The maps SDK must be initialised first.
 */
fun toBitmapDescriptor(context: Context, @DrawableRes resId: Int): BitmapDescriptor? =
    ContextCompat.getDrawable(context, resId)?.let { BitmapDescriptorFactory.fromBitmap(it.toBitmap()) }
