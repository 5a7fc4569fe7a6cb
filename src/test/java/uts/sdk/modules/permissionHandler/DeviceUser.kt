package uts.sdk.modules.permissionHandler

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import com.gavin.permission_handler_android.XPermissionManager
import io.dcloud.uts.UTSCallback
import org.robolectric.Shadows.shadowOf

fun androidPermissionsOf(activity: Activity, name: String) =
	XPermissionManager(activity, activity).androidPermissions(permissionIdByName(name))

/**
 * Plays the device's user on the screen opened last: the dialog grants the granted names and denies the
 * rest; a settings screen is left. Returns what the dialog asked (or the screen's action), else null.
 */
fun answerDialog(activity: Activity, granted: List<String>): List<String>? {
	// Robolectric records the permission dialog as an activity started for result; when there is
	// none, nothing was asked.
	val started = shadowOf(activity).nextStartedActivityForResult ?: return null
	val asked = started.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
	// Only permissions the dialog asked can be granted.
	val allowed = granted.flatMap { androidPermissionsOf(activity, it) }.filter { it in asked }
	// This grants before the result is delivered, because the manager reads checkSelfPermission
	// rather than the result arrays.
	shadowOf(activity.application).grantPermissions(*allowed.toTypedArray())
	val results = asked.map { if (it in allowed) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
	shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
		Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
	// A settings screen carries no names, so its action stands for it.
	return asked.toList().ifEmpty { listOf(started.intent.action!!) }
}

/** A JS callback as an app page hands it over: prints and keeps what it gets. */
class Callback(private val label: String) : UTSCallback() {
	val calls = mutableListOf<List<Any?>>()

	override fun invoke(vararg args: Any?): Any? {
		// The arguments are kept so tests can assert on them.
		calls.add(args.toList())
		return println("$label: ${args.joinToString()}")
	}
}
