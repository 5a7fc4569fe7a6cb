/*
 * Runs the plug-in's JS entry points once on a Robolectric activity, steered by system properties.
 * The simulated user grants the names in grant, and the names in rationale report a rationale. The
 * statuses are printed before and after the request, together with the request's callbacks and
 * what the dialog asked.
 */
package uts.sdk.modules.permissionHandler

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays uni-app's part on a Robolectric device, with the names of -Dnames, -Dgrant and -Drationale (see README). */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		val names = property("names")
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.attach(activity.applicationContext, activity)
		// This is set before the request, so a denied name with a rationale comes back as denied
		// rather than permanently denied.
		property("rationale").flatMap { androidPermissionsOf(activity, it) }
			.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
		names.forEach { checkPermissionByJs(it, Callback("check $it")) }
		println("requestPermissionsByJs $names")
		requestPermissionsByJs(PermissionAndroidObjectJSONObject().apply {
			this.names = UTSArray<String>().apply { push(*names.toTypedArray()) }
			success = Callback("success")
			fail = Callback("fail")
		})
		println("dialog asks: " + (answerDialog(activity, property("grant")) ?: "no dialog"))
		names.forEach { checkPermissionByJs(it, Callback("check $it")) }
	}

	/**
	 * An unset property gives an empty list, since blank pieces are dropped.
	 */
	private fun property(key: String) = System.getProperty(key, "").split(",").filter { it.isNotEmpty() }
}
