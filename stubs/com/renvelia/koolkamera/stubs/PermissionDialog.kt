// Stand-in for the system's permission dialog: answers the app's pending permission request as a
// person would, delivered as the result intent the phone sends back to the activity.
package com.renvelia.koolkamera.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/** Answers the pending request with Allow or Deny and returns the permissions it asked for. */
fun answerPermissionDialog(activity: Activity, allow: Boolean): Array<String> {
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val permissions = request.getStringArrayExtra(PERMISSION_NAMES)!!
    if (allow) shadowOf(activity.application).grantPermissions(*permissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val answer = Intent()
        .putExtra(PERMISSION_NAMES, permissions)
        .putExtra(PERMISSION_RESULTS, IntArray(permissions.size) { result })
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    return permissions
}
