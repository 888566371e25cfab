/*
 * Decides which runtime permissions to ask for and requests them through the host activity or an
 * attached fragment, showing rationale and denied dialogs through a DialogFactory.
 * requestFeaturePermissions picks the dangerous permissions for the configured features. Below
 * Android O it goes straight to requestPermissionArray; otherwise it goes to
 * requestOrShowRationale, which builds a grouped message and calls back into
 * requestPermissionArray from either dialog button. pendingRequest blocks new requests once one
 * has been sent, while noLocation and deniedNotified hold back location requests and repeat denied
 * dialogs. A host must be supplied through instance or attachFragment, and dialogFactory and
 * commonUseCase must be set before any request.
 */
package com.milalia.eptt.android.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.drawer.dsl.OrientationListener
import app.call.ConnectionFacade
import b.a.a.a.permission.PermissionHelper
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.jcommon.Debugger

class PermissionFactory {

    companion object {
        private const val PERMISSION_GET_ACCOUNTS = "android.permission.GET_ACCOUNTS"
        private const val PERMISSION_READ_CONTACTS = "android.permission.READ_CONTACTS"
        private const val PERMISSION_WRITE_CONTACTS = "android.permission.WRITE_CONTACTS"
        private const val PERMISSION_ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
        private const val PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO"
        private const val PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"
        private const val PERMISSION_READ_PHONE_NUMBERS = "android.permission.READ_PHONE_NUMBERS"
        private const val PERMISSION_CALL_PHONE = "android.permission.CALL_PHONE"
        private const val PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        private const val PERMISSION_ACCESS_BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"

        private const val CONTACTS = 0
        private const val LOCATION = 1
        private const val MICROPHONE = 2
        private const val PHONE = 3
        private const val STORAGE = 4

        /**
         * Maps each permission to a group number, so several permissions of one group yield a
         * single rationale line. A permission missing from this map adds nothing to a message.
         */
        val permissionGroups = mapOf(
            PERMISSION_GET_ACCOUNTS to CONTACTS,
            PERMISSION_READ_CONTACTS to CONTACTS,
            PERMISSION_WRITE_CONTACTS to CONTACTS,
            PERMISSION_ACCESS_FINE_LOCATION to LOCATION,
            PERMISSION_RECORD_AUDIO to MICROPHONE,
            PERMISSION_READ_PHONE_STATE to PHONE,
            PERMISSION_READ_PHONE_NUMBERS to PHONE,
            PERMISSION_CALL_PHONE to PHONE,
            PERMISSION_WRITE_EXTERNAL_STORAGE to STORAGE,
            PERMISSION_ACCESS_BACKGROUND_LOCATION to LOCATION
        )

        /**
         * One rationale string resource per group number from permissionGroups.
         */
        val rationaleMessages = mapOf(
            CONTACTS to R.string.contacts_permissions_msg,
            LOCATION to R.string.loc_permissions_msg,
            MICROPHONE to R.string.microphone_permissions_msg,
            PHONE to R.string.phone_permissions_msg,
            STORAGE to R.string.storage_permissions_msg
        )
    }

    /**
     * Set to true when a system request is sent, after which requestPermissionArray and
     * requestFeaturePermissions return early. This class only ever sets it to true.
     */
    var pendingRequest = false
    private var fragment : Fragment? = null
    private var activity : Activity? = null
    private var context : Context? = null
    private var useFragment = false
    /**
     * While true, isSkippedPermission drops fine and background location. It is cleared in
     * requestPermissionArray only when both location permissions are in the array and granted.
     */
    var noLocation = false
    /**
     * Limits the background-location denied dialog in requestOrShowRationale to one showing, until
     * both location permissions are again found granted.
     */
    var deniedNotified = false

    /**
     * The host activity, which asks for the permissions and shows the dialogs; null while there is
     * none.
     */
    var instance : Activity?
        get() = activity
        set(value) {
            // An Activity is a Context, so both references point at the same host.
            activity = value
            context = value
        }

    /** The host's orientation listener, kept while the host lives. */
    var appOrienMng : OrientationListener? = null

    private var lifecycle : Lifecycle? = null

    fun setLifecycle(lifecycle: Lifecycle?) {
        this.lifecycle = lifecycle
    }

    lateinit var dialogFactory : DialogFactory
    lateinit var commonUseCase : ConnectionFacade

    /**
     * True when either of the first two feature keys is set, and false when there is no
     * configuration.
     */
    val isLocationFeatureEnabled : Boolean
        get() {
            return commonUseCase.getConfiguration()?.let {
                it.featureKeys[0] || it.featureKeys[1]
            } ?: false
        }

    //message may be disabled feature
    val isMessageFeatureEnabled : Boolean
        get() {
            // Reads feature key 7, and is false when there is no configuration.
            return commonUseCase.getConfiguration()?.let {
                it.featureKeys[7]
            } ?: false
        }

    fun requestFeaturePermissions(context: Context?) {
        // Only this check holds the lock; requestPermissionArray and requestOrShowRationale take
        // the object lock themselves.
        synchronized(this) {
            if (pendingRequest) return
        }

        // Nothing is requested when there is no configuration. The helper receives the location
        // flag and the first feature key, and all requests use code 9.
        commonUseCase.getConfiguration()?.featureKeys?.let {
            PermissionHelper.getDangerousPermissions(context, isLocationFeatureEnabled, it[0])
                .let { perms ->
                    val locationEnabled = isLocationFeatureEnabled
                    val messageEnabled = isMessageFeatureEnabled
                    Debugger.w("PF", "showPermissionRationaleByApi rc=9, loc=$locationEnabled, msg=$messageEnabled noLoc=$noLocation")

                    // Below O the system prompt is tried first, and the rationale path is used
                    // only when the system reports that a rationale is needed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        requestPermissionArray(
                            permissions = perms,
                            requestCode = 9,
                            checkRationale = true,
                            locationEnabled = locationEnabled,
                            messageEnabled = messageEnabled
                        )
                    } else {
                        requestOrShowRationale(
                            permissions = perms,
                            requestCode = 9
                        )
                    }
                }
        }
    }

    /**
     * Returns only permissions that are neither skipped nor already granted, or null when none
     * remain, so callers never get an empty array. For example, with RECORD_AUDIO granted and
     * CALL_PHONE not granted, [RECORD_AUDIO, CALL_PHONE] gives [CALL_PHONE].
     */
    private fun getAskablePermissions(context: Context?, permissions: Array<String>?) : Array<String>? {
        val askablePermissions = mutableListOf<String>()

        permissions?.forEach { permissionName ->

            Debugger.s("PF", "getAskablePermissions: check: $permissionName")

            if (isSkippedPermission(permissionName, isLocationFeatureEnabled, isMessageFeatureEnabled)) return@forEach

            // With a null context the elvis branch skips every permission, so the result is null.
            context?.let{ PermissionHelper.isGranted(it, permissionName).let{
                if(it) return@forEach
            }} ?: return@forEach

            Debugger.s("PF", "getAskablePermissions: askable: $permissionName")

            askablePermissions.add(permissionName)
        }

        return if(askablePermissions.isNotEmpty()) askablePermissions.toTypedArray() else null
    }

    //builds permission statement from permissions
    private fun buildRationaleMessage(permissions: Array<String>) : String {
        var message = ""

        val rationales = HashSet<Int>()

        permissions.forEach { permName ->
            if (permissionGroups.containsKey(permName)) {
                Debugger.w("PF", "showPermissionRationale $permName")
                permissionGroups[permName]?.let {
                    rationales.add(it)
                }
            }

            // additional text for bg
            if (permName == PERMISSION_ACCESS_BACKGROUND_LOCATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On Android R and later, background location adds text built around the system's
                // background option label. This text comes before all group lines.
                message = StringBuilder(message).append(context?.getString(R.string.loc_bg_permissions_msg, context?.packageManager?.backgroundPermissionOptionLabel).toString()).append("\n\n").toString()
            }
        }

        //background loc desc takes priority
        if (rationales.contains(LOCATION)) {
            // For example, with [FINE_LOCATION, BACKGROUND_LOCATION] on R, only the background
            // text remains because the generic location line is dropped. Below R no background
            // text is added, so the generic location line is kept.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if(message.isNotEmpty()) {
                    rationales.remove(LOCATION)
                }
            }
        }

        rationales.forEach { rationale ->
            if (rationaleMessages.containsKey(rationale)) {
                Debugger.w("PF", "showPermissionRationale $rationale")
                message =
                    "$message${rationaleMessages[rationale]?.let { context?.getString(it).toString() + "\n\n" }}"
            }
        }

        return message
    }

    fun dismissPermissionDialogs() {
        dialogFactory.dismissDialogs("REQUEST_PERMISSION_RATIONALE", "REQUEST_PERMISSION_DENIED")
    }

    /**
     * Filters the given permissions, then either hands the whole array to the rationale flow or
     * asks the system for the remaining ones. It runs under the object lock.
     */
    @Synchronized fun requestPermissionArray(
        permissions: Array<String>?,
        requestCode: Int,
        checkRationale: Boolean,
        locationEnabled: Boolean,
        messageEnabled: Boolean
    ) {
        // Null, empty or already pending input is logged and ignored.
        if (permissions == null || permissions.isEmpty() || pendingRequest) {
            Debugger.w("PF", "Skip requestPermissions permsSize=${permissions?.size} pendingPermission=$pendingRequest")
            return
        }

        // When both location permissions are present and granted, the location skip and the
        // one-time denied flag are reset, so location can be asked for again later.
        permissions?.let {
            val bgGranted = permissions?.let {
                if (permissions.contains(PERMISSION_ACCESS_BACKGROUND_LOCATION)) {
                    PermissionHelper.isGranted(
                        context,
                        PERMISSION_ACCESS_BACKGROUND_LOCATION
                    )
                } else
                    false
            } ?: false
            val fgGranted = permissions?.let {
                if (permissions.contains(PERMISSION_ACCESS_FINE_LOCATION)) {
                    PermissionHelper.isGranted(
                        context,
                        PERMISSION_ACCESS_FINE_LOCATION
                    )
                } else
                    false
            } ?: false
            if (bgGranted && fgGranted) {
                noLocation = false
                deniedNotified = false
            }
        }

        var showRationale = false
        val permsArray = ArrayList<String>()

        //check denied state and request rationale if needed
        permissions?.forEach { permissionName ->
            if (isSkippedPermission(permissionName, locationEnabled, messageEnabled)) return@forEach

            if (PermissionHelper.isGranted(context, permissionName)) return@forEach

            // A null context makes every permission non-askable, so nothing is added.
            val askable = context?.let { !PermissionHelper.isGranted(it, permissionName) } ?: false
            if (!askable) {
                Debugger.w("PF", "requestPermissionArray never perm=$permissionName, rc=$requestCode")
                return@forEach
            }

            activity?.let {
                // Applies only when checkRationale is set. A single permission needing a rationale
                // sends the whole original array to requestOrShowRationale instead of the system
                // prompt.
                if (checkRationale && it.shouldShowRequestPermissionRationale(permissionName)) {
                    showRationale = true
                    return@forEach
                }
            }

            Debugger.w("PF", "requestPermissionArray perm=$permissionName, rc=$requestCode")
            permsArray.add(permissionName)
        }

        Debugger.w("PF", "requestPermissionArray show size=${permsArray.size}")

        // Any open rationale or denied dialog is closed first, so at most one permission dialog is
        // up at a time.
        dismissPermissionDialogs()

        if(showRationale) {
            requestOrShowRationale(
                permissions = permissions,
                requestCode
            )
        } else
            if(permsArray.size > 0) {
                activity?.let {
                    // pendingRequest is set only when there is an activity. The fragment is used
                    // only when it is currently added; otherwise the request goes through the
                    // activity.
                    pendingRequest = true
                    if(useFragment && fragment?.isAdded == true) {
                        fragment?.requestPermissions(permsArray.toTypedArray(), requestCode)
                    } else {
                        ActivityCompat.requestPermissions(it, permsArray.toTypedArray(), requestCode)
                    }
                }
            }
    }

    /**
     * Attaches the fragment and switches to the fragment path, which stays on for later calls
     * because useFragment is never reset here.
     */
    fun requestPermissionsFromFragment(
        fragment: Fragment,
        permissions: Array<String>?,
        requestCode: Int,
        checkRationale: Boolean,
        locationEnabled: Boolean,
        messageEnabled: Boolean
    ) {
        attachFragment(fragment)
        useFragment = true
        requestPermissionArray(
            permissions = permissions,
            requestCode = requestCode,
            checkRationale = checkRationale,
            locationEnabled = locationEnabled,
            messageEnabled = messageEnabled
        )
    }

    /**
     * The activity and context are replaced only when the fragment has an activity. A null
     * fragment clears the fragment but keeps the old host.
     */
    fun attachFragment(frag : Fragment?) {
        fragment = frag
        frag?.activity?.let {
            activity = it
            context = it
        }
    }

    /**
     * Builds a message from the permissions still denied and shows nothing when that message is
     * empty. Otherwise a dialog opens, whose Settings button opens this app's details screen with
     * request code 10001.
     */
    fun showPermissionDenied(perms: Array<String>) {
        Debugger.w("PF", "showPermissionDenied permsSize=${perms.size}")

        PermissionHelper.getDeniedPermissions(context, perms).let {
            val message = buildRationaleMessage(it)
            if(message.isNotEmpty()) {
                Debugger.w("PF", "showPermissionDenied: $message")

                dismissPermissionDialogs()

                val title: String? = context?.getString(R.string.permission_denied_title)
                val text = "${context?.getString(R.string.permission_denied_text)}${if (message.isNotEmpty()) "\n\n$message" else ""
                }"
                val okText: String? = context?.getString(R.string.settings)

                dialogFactory.showYesDialog(title, text, okText, {
                    dismissPermissionDialogs()

                    Debugger.w("PF", "showAppSettings")

                    Intent().let { intent ->
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        val uri = Uri.fromParts(
                            "package",
                            context?.packageName,
                            null
                        )
                        intent.data = uri
                        activity?.startActivityForResult(intent, 10001)
                    }

                } , "REQUEST_PERMISSION_DENIED")
            }
        }
    }

    /**
     * Works only on askable permissions, meaning those neither skipped nor granted. When the
     * denied set is exactly background location, or exactly background plus fine location, the
     * denied dialog is shown once. Any other denied set gets a rationale dialog. For example,
     * [BACKGROUND_LOCATION] gives the denied dialog, while [RECORD_AUDIO, BACKGROUND_LOCATION]
     * gives a rationale.
     */
    @Synchronized
    fun requestOrShowRationale(
        permissions: Array<String>?,
        requestCode: Int
    ) {
        getAskablePermissions(context, permissions)?.let { askablePermissions ->
            if (askablePermissions.isEmpty()) return@let

            val denied = PermissionHelper.getDeniedPermissions(context, askablePermissions)
            denied?.let { deniedPermissions ->
                if(deniedPermissions.size == 1 && deniedPermissions[0] == PERMISSION_ACCESS_BACKGROUND_LOCATION ||
                    deniedPermissions.size == 2 && deniedPermissions.contains(PERMISSION_ACCESS_BACKGROUND_LOCATION) && deniedPermissions.contains(PERMISSION_ACCESS_FINE_LOCATION)) {
                    // The original permissions go to showPermissionDenied, which filters out
                    // granted ones itself.
                    permissions?.let {
                        if(!deniedNotified) {
                            deniedNotified = true
                            showPermissionDenied(it)
                        }
                    }
                } else {
                    buildRationaleMessage(deniedPermissions).let {message ->
                        if (message.isNotEmpty()) {
                            Debugger.w("PF", "showPermissionsRationale: $message")

                            dismissPermissionDialogs()

                            val title: String? = context?.getString(R.string.permission_title)
                            val okText: String? = context?.getString(R.string.ok)

                            // Both buttons make the same request with checkRationale false, so the
                            // request goes to the system rather than looping back into this
                            // dialog.
                            dialogFactory.showYesCancelDialogWithDefaults(title, message, okText, {
                                dismissPermissionDialogs()
                                requestPermissionArray(
                                    permissions = deniedPermissions,
                                    requestCode = requestCode,
                                    locationEnabled = isLocationFeatureEnabled,
                                    checkRationale = false,
                                    messageEnabled = isMessageFeatureEnabled
                                )
                            }, {
                                dismissPermissionDialogs()
                                requestPermissionArray(
                                    permissions = deniedPermissions,
                                    requestCode = requestCode,
                                    locationEnabled = isLocationFeatureEnabled,
                                    checkRationale = false,
                                    messageEnabled = isMessageFeatureEnabled
                                )
                            }, "REQUEST_PERMISSION_RATIONALE")
                        }
                    }
                }
            }
        }
    }

      //skipped permission types
      private fun isSkippedPermission(permission : String, locationEnabled : Boolean, messageEnabled : Boolean)
        = (permission == PERMISSION_ACCESS_FINE_LOCATION || permission == PERMISSION_ACCESS_BACKGROUND_LOCATION) && (!locationEnabled || noLocation) ||
                permission == PERMISSION_WRITE_EXTERNAL_STORAGE && !messageEnabled

}
