/*
 * Holds an app-launch target parsed from a colon-separated label, package and optional activity
 * string, and starts that target. The constructor and updateSetting both validate through
 * splitSetting. A rejected string changes nothing, so an instance built from an invalid string
 * keeps all three fields null. isSupported does the launch itself and returns whether
 * startActivity was reached without an exception.
 */
package app.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.base.Availability
import app.ptt.util.LogUtil
import com.milalia.eptt.jcommon.Debugger

class LaunchSetting(settingString: String) : Availability {
    var label: String? = null
    var packageName: String? = null
    var activityName: String? = null

    companion object {
        /** split setting = label:packagename:activityName */
        @JvmStatic
        fun splitSetting(settingString: String?): Array<String>? =
            settingString?.takeIf { it.isNotEmpty() }?.split(":".toRegex())?.toTypedArray()?.takeIf { it.size >= 2 && it[0].isNotEmpty() && it[1].isNotEmpty() }

        @JvmStatic
        fun isValidSetting(settingString: String?): Boolean = splitSetting(settingString)?.isNotEmpty() ?: false
    }

    init {
        updateSetting(settingString)
    }

    /**
     * With package and activity both set, the exact component is started; with only a package, its
     * launch intent is used, and a package without one leaves the result false.
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. Any exception, such as
     * ActivityNotFoundException, is logged and gives false.
     */
    override fun isSupported(ctx: Context): Boolean {
        var launched = false
        val packageName: String? = this.packageName
        val activityName: String? = this.activityName
        try {
            Debugger.s("SDAS", "launchApp: packageName=" + packageName
                + ", launchApp=" + activityName)
            if (!activityName.isNullOrEmpty() && !packageName.isNullOrEmpty()) {
                val i = Intent(Intent.ACTION_MAIN)
                i.component = ComponentName(packageName, activityName)
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.startActivity(i)
                launched = true
            } else {
                val intent: Intent? = packageName?.let { ctx.packageManager.getLaunchIntentForPackage(it) }
                intent?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }?.let {
                    ctx.startActivity(it)
                    launched = true
                }
            }
        } catch (e: Exception) {
            Debugger.w("SDAS", "Fail launchApp: packageName=" + packageName
                + ", launchApp=" + activityName + ": " + e)
        }
        return launched
    }

    fun updateSetting(settingString: String): Boolean {
        // On rejection no field is assigned and false is returned.
        val updated = splitSetting(settingString)?.let {
            this.label = it[0]
            this.packageName = it[1]
            // An empty or absent third part clears any activityName from an earlier update.
            this.activityName = if (it.size > 2 && it[2].isNotEmpty()) {
                it[2]
            } else {
                null
            }
            LogUtil.log(
                LogUtil.newBuilder("label=").append(this.label)
                    .append(", packageName=").append(this.packageName)
                    .append(", activityName="), this.activityName, "SDAS")
            true
        } ?: false
        Debugger.i("SDAS", "update: settingString=$settingString, $updated")
        return updated
    }

}
