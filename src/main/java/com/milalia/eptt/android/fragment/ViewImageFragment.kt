/*
 * Shows one image that arrives as a URL-safe Base64 string in encodedImage, and lets the user zoom
 * it, save it or share it from the toolbar menu. decodeEncodedImage turns the string into a bitmap
 * scaled down to about the display size, and both saveImage and shareImage start from it. On
 * Android versions before Q, either action first asks for the write-storage permission and stops.
 * onRequestPermissionsResult then retries the same action once it is granted. Tapping the image
 * switches between a full-screen view without the toolbar and the normal view; immersiveMode
 * tracks which one is active.
 */
package com.milalia.eptt.android.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider

import app.chat.ImageSaver
import app.ui.listeners.ActivityCloseClickListener
import app.ui.listeners.ImageLoadObserver
import app.ui.status.PermissionUtils
import app.ui.binding.ImmersiveBaseBinding
import app.drawer.dsl.ViewUtils
import app.viewmodel.MessageViewModel

import com.alexvasilkov.gestures.views.GestureImageView
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger

import javax.inject.Inject

class ViewImageFragment : BaseFragment(ViewState.ViewImageViewState.INSTANCE), View.OnClickListener {

    @Inject
    lateinit var eschatFactory: ViewModelProvider.Factory

    /**
     * Built lazily by the injected factory, so eschatFactory must be injected before shareImage
     * first reads it.
     */
    val viewMessVm: MessageViewModel by viewModels { eschatFactory }

    lateinit var viewImageBinding: ImmersiveBaseBinding
    lateinit var toolBarTitle: TextView
    lateinit var imageView: GestureImageView

    /**
     * Starts false, so the first tap on the image enters full screen.
     */
    private var immersiveMode = false
    /**
     * When null, decodeEncodedImage returns null and both save and share end without any message.
     */
    var encodedImage: String? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu first so that only this screen's share and save items are shown.
        menu.clear()
        inflater.inflate(R.menu.menu_view_image, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewImageBinding = ImmersiveBaseBinding.inflate(
            inflater, container, false)
        return viewImageBinding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share_image -> shareImage()
            R.id.save_image -> saveImage()
        }
        // Always returns false, even after handling share or save.
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        setHasOptionsMenu(false)
    }

    /**
     * Each request code belongs to one action: 1006 retries saveImage and 1005 retries shareImage.
     * A denial shows a toast for that action, and unknown codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERM_WRITE_ES_REQUEST_ID -> {
                if (PermissionUtils.isPermissionGranted(grantResults)) {
                    saveImage()
                } else {
                    showToast(getString(R.string.save_image_perm))
                }
            }
            PERM_WRITE_ES_REQUEST_ID_2 -> {
                if (PermissionUtils.isPermissionGranted(grantResults)) {
                    shareImage()
                } else {
                    showToast(getString(R.string.share_image_perm))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The menu is enabled only while the fragment is visible, and onDestroyView turns it off
        // again.
        setHasOptionsMenu(isVisible)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with (viewImageBinding) {
            toolBarTitle = txtToolBarTitle
            imageView = imvImmersiveMode
            imageView.setOnClickListener(this@ViewImageFragment)

            (activity as AppCompatActivity?)?.let {
                it.setSupportActionBar(toolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                toolBarTitle.text = it.getString(R.string.view_image)
                // The navigation arrow closes the hosting activity through the listener, not
                // through the back stack.
                toolbar.setNavigationOnClickListener(ActivityCloseClickListener(it))
            }

            // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed
            // and is not added twice after the view is recreated.
            offTabViewModel.textEvents.observe(
                viewLifecycleOwner,
                ImageLoadObserver(this@ViewImageFragment)
            )
        }
    }

    /**
     * Clears the opposite flag before adding the new one, so the window never holds
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN together. Does nothing when the fragment has
     * no activity.
     */
    fun setImmersiveMode(isImmersive: Boolean) {
        activity?.window?.run {
            clearFlags(if (isImmersive) {
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            } else {
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            })
            addFlags(if (isImmersive) {
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            } else {
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            })
        }
    }

    fun decodeEncodedImage(): Bitmap? {
        var bitmap: Bitmap? = null
        encodedImage?.run {
            // This decode runs before the try block, so an exception it throws is not caught here.
            val decodedString = Base64.decode(this, Base64.URL_SAFE)
            val size = decodedString.size

            try {
                val options = BitmapFactory.Options()
                // With inJustDecodeBounds set, this pass reads only the image size into options
                // and allocates no pixels.
                options.inJustDecodeBounds = true

                BitmapFactory.decodeByteArray(decodedString, 0, size,options)

                val rawHeight = options.outHeight
                val rawWidth = options.outWidth

                Debugger.i("IU", "Raw image height=$rawHeight, width=$rawWidth")

                // Halve the sample size until both sides fit the display size
                var inSampleSize = 1
                // Example: a 2500x1600 image needs 2500/1 and then 2500/2 = 1250 to exceed 1000,
                // so the sample size grows to 4. That gives about 625x400. If the first pass could
                // not read a size, the dimensions are negative and the sample size stays 1.
                while (rawHeight / inSampleSize > IMAGE_DISPLAY_SIZE || rawWidth / inSampleSize > IMAGE_DISPLAY_SIZE) {
                    inSampleSize *= 2
                }
                Debugger.i("IU", "inSampleSize=$inSampleSize")
                options.inSampleSize = inSampleSize
                options.inJustDecodeBounds = false
                // A failed decode leaves bitmap null, and the caller treats that as no image.
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, size, options)
            } catch (e: Exception) {
                Debugger.e("IU", "Error loading bitmap image", e)
            }
        }

        return bitmap
    }

    fun saveImage() {
        // From Android Q on, the permission check is skipped and the code goes straight to saving.
        if (!PermissionUtils.hasWriteStoragePermission(this)
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Missing perm: need to prompt user
            PermissionUtils.requestPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, PERM_WRITE_ES_REQUEST_ID)
            Debugger.i(TAG, " write storage perm is needed")
            return
        }

        // A non-null result from ImageSaver counts as success, and the progress toast is the only
        // feedback. A null result shows the failure toast.
        decodeEncodedImage()?.let { bitmap ->
            ImageSaver.saveImage(requireContext(), bitmap)?.also { _ ->
                Debugger.i(TAG, "saveImage : saving the image by writing it to file ...")
                showToast(getString(R.string.save_image_progress))
            } ?: run {
                showToast(getString(R.string.save_image_failure))
            }
        }
    }

    fun shareImage() {
        if (!PermissionUtils.hasWriteStoragePermission(this)
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Missing perm: need to prompt user
            PermissionUtils.requestPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, PERM_WRITE_ES_REQUEST_ID_2)
            Debugger.i(TAG, " write storage perm is needed")
            return
        }

        // Unlike saveImage, this shows the progress toast before the file is written, and then a
        // failure toast if saving returns null.
        val bitmap = decodeEncodedImage() ?: return

        showToast(getString(R.string.share_image_progress))

        val imageUri = ImageSaver.saveImage(requireContext(), bitmap) ?: run {
            showToast(getString(R.string.share_image_failure))
            return
        }

        // A missing enterprise name or configuration falls back to the R.string.na text, so the
        // subject always has the form user@enterprise.
        val enterpriseName =
            viewMessVm.commonUseCase.getEnterpriseName() ?: getString(R.string.na)
        val userName = viewMessVm.commonUseCase.getConfiguration()?.username ?: getString(R.string.na)

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, imageUri)
            // Lets the app the user picks read the saved image's URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_SUBJECT,
                String.format(getString(R.string.share_image_subject),
                    getString(com.britetia.csmlib.R.string.app_name))
                        + " from $userName@$enterpriseName")
            putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_image_msg),
                getString(com.britetia.csmlib.R.string.app_name)))
        }

        try {
            // If no app can receive the intent, the failure is only logged, and the user has
            // already seen the progress toast.
            if (sendIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(Intent.createChooser(
                    sendIntent, getString(R.string.share_via))
                )
            } else {
                Debugger.w(TAG, "Fail buildShareImageIntent: no app")
            }
        } catch (ex: Exception) {
            Debugger.w(TAG, "Fail buildShareImageIntent: $ex")
        }
    }

    fun setToolbarVisible(isVisible: Boolean) {
        viewImageBinding.toolbar.let {
            ViewUtils.setVisible(it, isVisible)
        }
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(view: View) {
        view.run {
            // Only the image view is registered with this listener. The id check keeps other views
            // from toggling the mode.
            if (id == R.id.imvImmersiveMode) {
                if (!immersiveMode) {
                    setToolbarVisible(false)
                    // The toolbar visibility, the window flags and immersiveMode change together
                    // so the three stay in step.
                    setImmersiveMode(true)
                    immersiveMode = true
                } else {
                    setToolbarVisible(true)
                    setImmersiveMode(false)
                    immersiveMode = false
                }
            }
        }
    }

    companion object {
        private const val TAG = "VIMF"
        /**
         * Largest side, in pixels, that decodeEncodedImage aims for. The sampling loop stops once
         * both sides are at or below this value.
         */
        private const val IMAGE_DISPLAY_SIZE = 1000
        private const val PERM_WRITE_ES_REQUEST_ID = 1006
        private const val PERM_WRITE_ES_REQUEST_ID_2 = 1005
    }
}
