package util

import android.app.Activity

/** Reads this app's own package information. */
object AppInfoUtils {
    /** The versionName that the manifest gives. */
    fun getVersionName(activity: Activity): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.toString()
}
