/*
 * Reads and requests Android permissions for numeric ids and reports each as a status number.
 * status answers 1 or 0, from a settings check for the special ids and from checkSelfPermission
 * over an id's runtime permissions for the rest. requestPermissions attaches a headless
 * RequestFragment and queues steps: first one runtime dialog, then one settings screen per special
 * id. Each result the fragment receives runs the next step. Once the queue is empty, the fragment
 * is removed, the asked ids are read again through answered, and success gets the whole map.
 */
package com.gavin.permission_handler_android

import android.Manifest.permission.*
import android.app.Activity
import android.app.AlarmManager
import android.app.Fragment
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings

/** Ids are those of permissionIdByName; statuses those of permissionStatusName. */
class XPermissionManager(private val context: Context, private val activity: Activity) {

	/**
	 * The callback runs synchronously with 1 or 0.
	 */
	fun checkPermissionStatus(permission: Int, callback: (status: Int) -> Unit) = callback(status(permission))

	/** Asks for the ids not granted yet: the runtime ones in one dialog, then each special one on its settings screen. */
	fun requestPermissions(permissions: List<Int>, success: (Map<Int, Int>) -> Unit, error: (code: String, msg: String) -> Unit) {
		val fragments = activity.fragmentManager
		// The tagged fragment stays attached until the step queue is drained, so finding it means
		// another request is still open; this call then fails with -2 and leaves that request
		// alone.
		if (fragments.findFragmentByTag(TAG) != null) return error("-2", "a permission request is already waiting for an answer")
		val result = permissions.associateWith { status(it) }.toMutableMap()
		// Only ids not yet at 1 are asked; the others keep the status they already have in result.
		val asked = result.filterValues { it != 1 }.keys
		// With nothing missing, no fragment is added, e.g. ids [1] with CAMERA granted give {1=1}
		// at once.
		if (asked.isEmpty()) return success(result)
		val fragment = RequestFragment()
		// commitNow attaches the fragment synchronously, so the steps can call requestPermissions
		// and startActivityForResult on it right away.
		fragments.beginTransaction().add(fragment, TAG).commitNow()
		val steps = ArrayDeque<() -> Unit>()
		// Ids that share permissions, such as 3 and 5, put each name into the single dialog once.
		val runtime = asked.flatMap { androidPermissions(it) }.distinct().toTypedArray()
		if (runtime.isNotEmpty()) steps.add { fragment.requestPermissions(runtime, 1) }
		// A settings screen reports no grant, so the final result comes from reading the status
		// again, not from the screen's result.
		asked.filter { it in SETTINGS }.forEach { steps.add { fragment.startActivityForResult(settingsIntent(it), 2) } }
		// Runs once below to start, then again on every result the fragment gets; each call pops
		// and runs one step.
		fragment.next = {
			val step = steps.removeFirstOrNull()
			if (step != null) step() else {
				// The fragment is removed before success is called, so a new request made from
				// that callback does not hit the -2 check.
				fragments.beginTransaction().remove(fragment).commitNow()
				asked.forEach { result[it] = answered(it) }
				success(result)
			}
		}
		fragment.next()
	}

	private fun status(id: Int): Int {
		// all() over an empty list is true, so an id with no runtime permission on this SDK counts
		// as granted.
		val granted = special(id) ?: androidPermissions(id).all { context.checkSelfPermission(it) == PERMISSION_GRANTED }
		return if (granted) 1 else 0
	}

	/** A denial that Android no longer explains is permanent (4): it shows no dialog any more. */
	private fun answered(id: Int) =
		if (androidPermissions(id).any { context.checkSelfPermission(it) != PERMISSION_GRANTED &&
				!activity.shouldShowRequestPermissionRationale(it) }) 4 else status(id)

	/** The special permissions, granted on a settings screen; null for the others. */
	private fun special(id: Int): Boolean? = when (id) {
		16 -> context.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(context.packageName)
		// On SDKs without the check (below 30 here, below 26 for 24, below 31 for 34), the id
		// counts as granted.
		22 -> SDK_INT < 30 || Environment.isExternalStorageManager()
		23 -> Settings.canDrawOverlays(context)
		24 -> SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()
		27 -> context.getSystemService(NotificationManager::class.java)!!.isNotificationPolicyAccessGranted
		34 -> SDK_INT < 31 || context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
		else -> null
	}

	/**
	 * Id 27's action gets no package Uri; the other screens are opened for this app through a
	 * package: Uri.
	 */
	private fun settingsIntent(id: Int) =
		if (id == 27) Intent(SETTINGS[id]) else Intent(SETTINGS[id], Uri.parse("package:" + context.packageName))

	/** The runtime permissions that this Android version has for an id; none for ids of other platforms. */
	internal fun androidPermissions(id: Int): List<String> {
		// Below SDK 33 the media ids 9, 32 and 33 also need READ_EXTERNAL_STORAGE; from 33 on they
		// use only their own READ_MEDIA_* permission.
		val storage = if (SDK_INT < 33) listOf(READ_EXTERNAL_STORAGE) else listOf()
		return when (id) {
			0, 37 -> listOf(READ_CALENDAR, WRITE_CALENDAR)
			36 -> listOf(WRITE_CALENDAR)
			1 -> listOf(CAMERA)
			2 -> listOf(READ_CONTACTS, WRITE_CONTACTS)
			3, 5 -> listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
			// Below SDK 29, id 4 falls back to id 3's foreground location pair.
			4 -> since(29, ACCESS_BACKGROUND_LOCATION).ifEmpty { androidPermissions(3) }
			7, 14 -> listOf(RECORD_AUDIO)
			8 -> listOf(READ_PHONE_STATE, CALL_PHONE)
			9 -> since(33, READ_MEDIA_IMAGES) + storage
			12 -> listOf(BODY_SENSORS)
			13 -> listOf(SEND_SMS, RECEIVE_SMS, READ_SMS)
			15 -> if (SDK_INT < 33) listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE) else listOf()
			17 -> since(33, POST_NOTIFICATIONS)
			18 -> since(29, ACCESS_MEDIA_LOCATION)
			19 -> since(29, ACTIVITY_RECOGNITION)
			28 -> since(31, BLUETOOTH_SCAN)
			29 -> since(31, BLUETOOTH_ADVERTISE)
			30 -> since(31, BLUETOOTH_CONNECT)
			31 -> since(33, NEARBY_WIFI_DEVICES)
			32 -> since(33, READ_MEDIA_VIDEO) + storage
			33 -> since(33, READ_MEDIA_AUDIO) + storage
			35 -> since(33, BODY_SENSORS_BACKGROUND)
			else -> listOf()
		}
	}

	private fun since(sdk: Int, permission: String) = if (SDK_INT >= sdk) listOf(permission) else listOf()

	/** Headless fragment that gets the answers meant for the plug-in, not for the host activity. */
	class RequestFragment : Fragment() {
		// Starts as a no-op, so a result that arrives before requestPermissions sets it does
		// nothing.
		var next: () -> Unit = {}

		// The request code and grant results are ignored; the outcome is read back from
		// checkSelfPermission once the queue is empty.
		override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) = next()

		override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = next()
	}

	companion object {
		private const val TAG = "XPermissionManager"
		/**
		 * Its keys are exactly the ids that special checks; being a key decides which asked ids
		 * get a settings step.
		 */
		private val SETTINGS = mapOf(16 to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
			22 to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, 23 to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			24 to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, 27 to Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
			34 to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
	}
}
