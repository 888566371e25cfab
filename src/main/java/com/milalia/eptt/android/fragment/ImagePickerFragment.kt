/*
 * Shows a bottom-sheet dialog that lists recent media-store images in a grid and returns the
 * chosen URIs to an ImageSelectionListener, which is either the host context or the parent
 * fragment. On create it checks read-storage permission, then either starts a cursor loader or
 * asks for the permission. The loader's rows become content URIs, capped by the device tunables,
 * and are handed to the adapter. Tile clicks from the adapter either launch the camera with a
 * prepared output URI or open the system gallery, and both answers come back through
 * onActivityResult. Selection changes drive the count label and the two buttons, and every
 * finished path dismisses the dialog.
 */
package com.milalia.eptt.android.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.chat.adapter.CallbackHost
import app.chat.adapter.UiState
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForcePro2
import com.milalia.eptt.android.common.tunable.platforms.SamsungTabE
import com.milalia.eptt.android.common.tunable.platforms.SonimXP3
import com.milalia.eptt.android.common.tunable.platforms.SonimXP8
import app.ui.binding.ImagePickerBinding
import com.milalia.eptt.android.di.base.ESChatBottomSheetFragment
import app.chat.ImageSaver
import app.ui.listeners.BottomSheetFadeCallback
import app.ui.status.PermissionUtils
import com.milalia.eptt.android.util.AutofitLayoutManager
import com.milalia.eptt.jcommon.Debugger

/**
 * Acts as its own loader callback and as the click listener for both selection buttons, so onClick
 * tells the buttons apart by view id.
 */
class ImagePickerFragment : ESChatBottomSheetFragment(), LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Assigned in onCreateView and read by onViewCreated and onLoadFinished.
     */
    lateinit var imagePickerBinding: ImagePickerBinding

    /**
     * Copied from the binding in onViewCreated, and selectionCountChanged writes to all three of
     * these fields, so it needs that step to have run first.
     */
    lateinit var btnCancelSelection: ImageButton
    lateinit var btnSelectionDone: ImageButton
    lateinit var selectedImagesCount: TextView

    /**
     * Set from the attaching context in onAttach, then replaced in onCreateView if the parent
     * fragment implements the interface, so the parent fragment wins when both qualify.
     */
    var listener: ImageSelectionListener? = null

    /**
     * Assigned only when the dialog is shown, in BottomSheetShowListener.onShow.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    // Output location of the camera capture
    private var cameraPhotoUri: Uri? = null

    // Params
    var multiSelect = true
    /**
     * Both flags are read once, when imagesAdapter is first built, so changes after that first
     * access do not reach the adapter.
     */
    var showCamera = true

    // Resources
    var peekHeightRes = R.dimen.imagePickerPeekHeight
    var emptyTextRes = R.string.imagePickerEmpty
    var columnSizeRes = R.dimen.imagePickerColumnSize

    /**
     * Built lazily on first access, with tileClick and selectionCountChanged passed as callbacks.
     * Its uris list and selectedPositions set are the state shared by the loader callbacks and the
     * buttons.
     */
    val imagesAdapter by lazy {
        CallbackHost(
            multiSelect,
            showCamera,
            ::tileClick,
            ::selectionCountChanged
        )
    }

    private val bottomSheetCallback by lazy {
        BottomSheetFadeCallback(this)
    }

    /**
     * UiStateNone leads to the camera after a permission check, and UiStateEmpty opens the system
     * gallery picker. Any other UiState does nothing here.
     */
    private fun tileClick(clickedView: UiState) {
        when (clickedView) {
            is UiState.UiStateNone -> {
                // Capture starts only when every permission in STORAGE_PERMISSIONS is granted.
                // Otherwise the answer arrives in onRequestPermissionsResult under
                // REQUEST_CAMERA_PERMISSIONS, which calls captureImage on a full grant.
                if (PermissionUtils.STORAGE_PERMISSIONS.all {
                        requireContext().checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
                    }) {
                    captureImage()
                } else {
                    requestPermissions(
                        PermissionUtils.STORAGE_PERMISSIONS,
                        REQUEST_CAMERA_PERMISSIONS
                    )
                }
            }
            is UiState.UiStateEmpty -> {
                // The picked image comes back to onActivityResult under REQUEST_IMAGE, with its
                // URI as the intent data.
                startActivityForResult(
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ),
                    REQUEST_IMAGE
                )
            }
        }
    }

    /**
     * Branches on the result code first and the request code second. Each handled case dismisses
     * the dialog and returns, and everything else falls through to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode == REQUEST_IMAGE) {
                    Debugger.i(TAG, "we got back an image from gallery")
                    // A result with no data URI still dismisses the picker, but the listener is
                    // not called.
                    data?.data?.let { imageUri ->
                        listener?.onImagesSelected(listOf(imageUri))
                    }
                    dismissPicker()
                    return
                } else if (requestCode == REQUEST_CAPTURE_CAMERA) {
                    // The camera wrote its image to cameraPhotoUri, which captureImage set before
                    // launching, so that URI is what gets scanned and delivered. If it is null,
                    // nothing is sent.
                    requireContext().let { ctx ->
                        // Make the new photo visible to the media store
                        MediaScannerConnection.scanFile(ctx, arrayOf(cameraPhotoUri?.path), null, null)
                        cameraPhotoUri?.let { selectedUri ->
                            Debugger.i(TAG, "we got an image from the camera back")
                            listener?.onImagesSelected(listOf(selectedUri))
                        }
                    }
                    dismissPicker()
                    return
                }
            }
            Activity.RESULT_CANCELED -> {
                if (requestCode == REQUEST_CAPTURE_CAMERA) {
                    // On Sonim XP8 a cancel may still come with a stored photo
                    if (cameraPhotoUri != null && uiTunables.tunables is SonimXP8) {
                        Debugger.i(TAG, "Sonim camera device acted in good faith finally")
                        // Queries only the SIZE column of the capture URI to decide whether a
                        // photo was written even though the result was a cancel.
                        val cursor = requireContext().contentResolver.query(
                            cameraPhotoUri!!,
                            arrayOf(MediaStore.Images.Media.SIZE),
                            null,
                            null,
                            null
                        )
                        // True only when the cursor has a first row whose SIZE string is longer
                        // than one character. For example, "0" or a null size gives false and
                        // "2048" gives true. A null cursor or an empty result also gives false.
                        val isSonimImageValid = cursor?.let {
                            if (cursor.moveToFirst()) {
                                val sizeCol = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
                                val size = cursor.getString(sizeCol)
                                Debugger.i("ImOp", "isSonimImageValid size=$size")
                                cursor.close()
                                size != null && size.length > 1
                            } else {
                                false
                            }
                        } ?: false

                        if (isSonimImageValid) {
                            listener?.onImagesSelected(listOf(cameraPhotoUri!!))
                        }
                    } else {
                        // Reached when no capture URI exists or the device tunables are a
                        // different type. It only logs, and the dialog is still dismissed below.
                        Debugger.i(TAG, "user canceled the camera action by pressing back key")
                    }
                    dismissPicker()
                    return
                }
            }
        }
        // Covers unhandled combinations, such as RESULT_OK with an unknown request code, or a
        // cancel from the gallery picker.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is taken only if the context implements the interface; otherwise it stays
        // null unless onCreateView finds a parent fragment that does.
        if (context is ImageSelectionListener) {
            Debugger.i(TAG, "attaching image selection and camera listeners")
            listener = context
        }
    }

    // Set up the bottom sheet behavior once the dialog is shown
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Keeps the base dialog and only adds a show listener, which holds this dialog so it can
        // look up the sheet view later.
        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener(BottomSheetShowListener(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only READ_EXTERNAL_STORAGE gates the gallery loader. A missing grant is handled in
        // onRequestPermissionsResult under REQUEST_READ_STORAGE, which starts the same loader or
        // dismisses the dialog.
        val storagePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
        } else {
            PermissionUtils.requestPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                REQUEST_READ_STORAGE
            )
        }
    }

    /**
     * Projects only _ID and SIZE, sorted newest DATE_ADDED first, so the cap in onLoadFinished
     * keeps the most recent images.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            LOADER_ID -> {
                CursorLoader(
                    requireContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE),
                    null,
                    null,
                    "${MediaStore.Images.Media.DATE_ADDED} DESC"
                )
            }
            else -> throw IllegalStateException("illegal loader id: $id")
        }
    }

    /**
     * Hides the progress view and sets the empty text before looking at the data, so a null cursor
     * leaves the current list and the empty-view visibility unchanged.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        imagePickerBinding.progress.visibility = View.GONE
        imagePickerBinding.tvEmpty.setText(emptyTextRes)
        data?.let { cursorData ->
            val idCol = cursorData.getColumnIndex(MediaStore.Images.Media._ID)
            val sizeCol = cursorData.getColumnIndex(MediaStore.Images.Media.SIZE)

            val images = ArrayList<Uri>()

            // Cap the number of images shown per device tier
            val sonimMaxImageQuantity = if (uiTunables.tunables is SonimXP3){
                // The first matching tunables type picks the cap, giving 10, 40 or 30, and any
                // other device gets 60.
                SONIM_ZEN_MAX_IMAGES_TO_SHOW
            } else if (uiTunables.tunables is SonimXP8) {
                SONIM_MAX_IMAGES_TO_SHOW
            } else if (uiTunables.tunables is KyoceraDuraForcePro2 || uiTunables.tunables is SamsungTabE) {
                MID_TIER_MAX_IMAGES_TO_SHOW
            } else {
                STANDARD_MAX_IMAGES_TO_SHOW
            }

            // Stops at whichever comes first, the cap or the end of the cursor; with a cap of 30
            // and 100 rows, 30 URIs are built. Rows with a null SIZE are read but not added, so
            // the cap counts added images rather than rows read.
            while (images.size < sonimMaxImageQuantity && cursorData.moveToNext()) {
                val imageId = cursorData.getLong(idCol)
                val imageSize = cursorData.getString(sizeCol)

                imageSize?.let {
                    images.add(
                        ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageId
                        )
                    )
                }
            }
            // Rewinds the cursor to before its first row, so a later moveToNext pass starts from
            // the top.
            cursorData.moveToPosition(-1)

            // Replaces the list as a whole; selectedPositions holds indexes into this list and is
            // not remapped here.
            imagesAdapter.uris = images
            imagesAdapter.notifyDataSetChanged()

            imagePickerBinding.tvEmpty.visibility =
                if (images.size == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Clears the grid when the loader releases its cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        imagesAdapter.uris = emptyList()
        imagesAdapter.notifyDataSetChanged()
    }

    /**
     * The order matters: check that some app handles ACTION_IMAGE_CAPTURE, create the output URI,
     * grant it to every matching package, then start the camera.
     */
    fun captureImage() {

        val context = requireContext()
        // A null result from resolveActivity means no installed app can take the capture intent.
        val existsCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .resolveActivity(context.packageManager) != null

        if (!existsCamera) {
            Toast.makeText(
                context.applicationContext,
                context.applicationContext.getString(R.string.error_no_camera),
                Toast.LENGTH_LONG
            ).show()
        }

        if (!existsCamera) {
            Debugger.i(TAG, "Fail captureImage: device does not support camera")
            return
        }

        try {
            // If creation throws, the method returns before launching, and cameraPhotoUri keeps
            // whatever value it had before.
            cameraPhotoUri = ImageSaver.createImageUri(requireContext())
            Debugger.i(TAG, "captureImage: success creating a photo uri $cameraPhotoUri")
        } catch (e: Exception) {
            Debugger.i(TAG, "Fail captureImage getPhotoUri $e")
            return
        }

        cameraPhotoUri?.let { imageFile ->

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                // EXTRA_OUTPUT makes the camera write the full image to this URI, which is why
                // onActivityResult reads cameraPhotoUri instead of the returned intent.
                putExtra(MediaStore.EXTRA_OUTPUT, imageFile)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // grant access to the photo uri to every camera app
            val resolvedIntentActivities = context.packageManager
                .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // The intent is implicit, so each package that could handle it is given both read and
            // write access to the URI ahead of time.
            for (resolvedIntentInfo in resolvedIntentActivities) {
                context.grantUriPermission(
                    resolvedIntentInfo.activityInfo.packageName,
                    imageFile,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            try {
                // If the camera cannot be started, this only logs, and the dialog stays open.
                startActivityForResult(cameraIntent, REQUEST_CAPTURE_CAMERA)
            } catch (e: Exception) {
                Debugger.i(TAG, "Fail captureImage startActivityForResult $e")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding: ImagePickerBinding = ImagePickerBinding.inflate(inflater, container, false)

        // Redundant a bit with onAttach()
        parentFragment?.let {
            // Runs after onAttach, so a parent fragment that implements the interface replaces any
            // listener set from the context.
            if (it is ImageSelectionListener) {
                listener = it
            }
        }

        imagePickerBinding = binding
        return imagePickerBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        imagePickerBinding.apply {
            // The this@ qualifiers are needed because, inside apply, the binding's own button
            // properties shadow the fragment's fields of the same names.
            this@ImagePickerFragment.btnCancelSelection = btnCancelSelection
            this@ImagePickerFragment.btnSelectionDone = btnSelectionDone
            selectedImagesCount = txtSelectedImagesCount
            // RV setup
            recyclerView.run {
                // A vertical grid whose column count comes from columnSizeRes.
                layoutManager =
                    AutofitLayoutManager(
                        requireContext(),
                        columnSizeRes,
                        RecyclerView.VERTICAL,
                        false
                    )

                adapter = imagesAdapter
            }
        }
        // Listeners
        btnCancelSelection.setOnClickListener(this)
        // Both buttons go to onClick, which tells them apart by view id.
        btnSelectionDone.setOnClickListener(this)

        // Initial count selected setup
        selectionCountChanged(imagesAdapter.selectedPositions.size)
    }

    /**
     * Called by the adapter on every selection change and once from onViewCreated. Count 0 shows
     * "0" plus the label, disables both buttons and fades them to 0.2 alpha; count 3 enables both
     * at full alpha.
     */
    fun selectionCountChanged(count: Int) {
        selectedImagesCount.text =
            "$count ${resources.getString(R.string.images_selected)}"
        val enableCancelBtn = count > 0
        btnCancelSelection.apply {
            isEnabled = enableCancelBtn
            animate().alpha(if (isEnabled) 1.0f else 0.2f)
        }
        val enableDoneBtn = count > 0
        btnSelectionDone.apply {
            isEnabled = enableDoneBtn
            animate().alpha(if (isEnabled) 1.0f else 0.2f)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancelSelection -> {
                // A fresh empty set clears the whole selection, the full notify redraws each tile,
                // and the count refresh then disables both buttons.
                imagesAdapter.selectedPositions = HashSet()
                imagesAdapter.notifyDataSetChanged()
                selectionCountChanged(imagesAdapter.selectedPositions.size)
            }

            R.id.btnSelectionDone -> {
                // Maps each selected position to its URI and drops positions that no longer exist
                // in uris, for example after a reload that returned fewer images. The list follows
                // the set's iteration order, not the order of taps.
                listener?.let { imageSelection ->
                    imageSelection.onImagesSelected(
                        imagesAdapter.selectedPositions.mapNotNull { position ->
                            imagesAdapter.uris.getOrNull(position)
                        }
                    )
                }
                // Dismisses even when there is no listener to notify.
                dismissPicker()
            }

            else -> {}
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_READ_STORAGE -> {
                if (PermissionUtils.isPermissionGranted(grantResults)) {
                    LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
                } else {
                    dismissPicker()
                }
            }
            REQUEST_CAMERA_PERMISSIONS -> {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    Debugger.i(TAG, "camera permission granted")
                    captureImage()
                } else {
                    // A denial leaves the dialog open and does not prompt again.
                    Debugger.i(TAG, "show user perms are needed to proceed")
                }
            }
        }
    }

    /**
     * The single exit used by the gallery, camera, done and denied-storage paths.
     */
    private fun dismissPicker() {
        this@ImagePickerFragment.apply {
            dismiss()
        }
    }

    /**
     * Implemented by the host context or the parent fragment. It gets one URI from the gallery or
     * camera paths, or the selected grid URIs from the done button.
     */
    interface ImageSelectionListener {
        fun onImagesSelected(images: List<Uri>)
    }

    private inner class BottomSheetShowListener(private val dialog: Dialog) : DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface) {
            val bottomSheet = dialog.findViewById<View>(
                R.id.design_bottom_sheet
            )

            // design_bottom_sheet is the Material bottom-sheet dialog's container id, and the peek
            // height and fade callback can only be attached once that view exists.
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)

            bottomSheetBehavior.apply {
                peekHeight = resources.getDimensionPixelSize(peekHeightRes)
                addBottomSheetCallback(bottomSheetCallback)
            }
        }
    }

    companion object {
        private const val TAG = "IPF"

        /**
         * These codes must stay distinct, since onCreateLoader, onActivityResult and
         * onRequestPermissionsResult branch on them.
         */
        private const val LOADER_ID = 1001
        private const val REQUEST_IMAGE = 1003
        private const val REQUEST_CAPTURE_CAMERA = 1004
        private const val REQUEST_READ_STORAGE = 1007
        private const val REQUEST_CAMERA_PERMISSIONS = 1008

        /**
         * Per-device caps on how many grid images onLoadFinished builds.
         */
        private const val STANDARD_MAX_IMAGES_TO_SHOW = 60
        private const val SONIM_MAX_IMAGES_TO_SHOW = 40
        private const val MID_TIER_MAX_IMAGES_TO_SHOW = 30
        private const val SONIM_ZEN_MAX_IMAGES_TO_SHOW = 10
    }
}
