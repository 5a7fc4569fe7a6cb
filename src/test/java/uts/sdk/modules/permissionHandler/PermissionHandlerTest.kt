/*
 * Tests the module's check and request functions on a Robolectric activity, which is attached
 * through UTSAndroid before each test. successes and failures collect the arguments of the request
 * callbacks, and answerDialog plays the user on whatever screen was opened. The cases cover status
 * names, unknown names, skipping the dialog when all is granted, telling denied from permanently
 * denied, reading a settings permission again, rejecting a second open request, and the JS
 * callback route.
 */
package uts.sdk.modules.permissionHandler

import android.Manifest.permission.*
import android.app.Activity
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionHandlerTest {
	private lateinit var activity: Activity
	private val successes = mutableListOf<Any>()
	private val failures = mutableListOf<Any>()
	/**
	 * This is the failure map that a request made only of unknown names gets.
	 */
	private val unknown = mapOf("code" to "-1", "msg" to "unkown permission")

	@Before
	fun attach() {
		activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.attach(activity.applicationContext, activity)
	}

	private fun names(vararg names: String) = UTSArray<String>().apply { push(*names) }

	private fun request(vararg names: String) =
		requestPermissions(PermissionAndroidObject(names(*names), { successes.add(it) }, { failures.add(it) }))

	@Test
	fun checkPermissionGivesTheStatusOfKnownNames() {
		val statuses = mutableListOf<String>()
		checkPermission("Camera") { statuses.add(it) }
		shadowOf(activity.application).grantPermissions(CAMERA)
		checkPermission("Camera") { statuses.add(it) }
		checkPermission("Foo") { statuses.add(it) }
		assertEquals(listOf("denied", "granted", "unkown permission"), statuses)
	}

	@Test
	fun requestAsksForKnownNamesAndTellsDeniedFromPermanentlyDenied() {
		// Microphone gets a rationale and Contacts none, so when both are denied one is reported
		// as denied and the other as permanentlyDenied.
		shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true)
		request("Camera", "Contacts", "Microphone", "Foo")
		// Nothing is reported while the dialog is still open.
		assertEquals(listOf<Any>(), successes)
		// One dialog lists the permissions of all known names in request order; Foo adds none and
		// is left out of the result.
		assertEquals(listOf(CAMERA, READ_CONTACTS, WRITE_CONTACTS, RECORD_AUDIO), answerDialog(activity, listOf("Camera")))
		assertEquals(listOf(mapOf("Camera" to "granted", "Contacts" to "permanentlyDenied", "Microphone" to "denied")), successes)
	}

	@Test
	fun requestWithNoKnownNameFailsWithoutDialog() {
		request("Foo")
		// Foo maps to no id, so no dialog starts and only fail is called.
		assertNull(answerDialog(activity, listOf()))
		assertEquals(listOf(unknown), failures)
	}

	@Test
	fun grantedPermissionsAreReportedWithoutDialog() {
		shadowOf(activity.application).grantPermissions(CAMERA)
		request("Camera", "AppTrackingTransparency")
		assertNull(answerDialog(activity, listOf()))
		// AppTrackingTransparency has no Android permission, so it counts as granted, and no
		// dialog starts.
		assertEquals(listOf(mapOf("Camera" to "granted", "AppTrackingTransparency" to "granted")), successes)
	}

	@Test
	fun specialPermissionIsReadAgainAfterItsSettingsScreen() {
		request("SystemAlertWindow")
		// The overlay is allowed while its settings screen is open; leaving the screen then makes
		// the request read it again as granted.
		ShadowSettings.setCanDrawOverlays(true)
		assertEquals(listOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), answerDialog(activity, listOf()))
		assertEquals(listOf(mapOf("SystemAlertWindow" to "granted")), successes)
	}

	@Test
	fun requestWhileAnotherWaitsFails() {
		request("Camera")
		request("Contacts")
		// The second request fails at once with -2, and the first one still finishes normally
		// afterwards.
		assertEquals("-2", (failures.single() as Map<*, *>)["code"])
		answerDialog(activity, listOf("Camera"))
		assertEquals(listOf(mapOf("Camera" to "granted")), successes)
	}

	@Test
	fun jsCallersAreAnsweredThroughTheirCallbacks() {
		val status = Callback("status")
		checkPermissionByJs("Camera", status)
		val page = PermissionAndroidObjectJSONObject()
		page.success = Callback("success")
		page.fail = Callback("fail")
		page.names = names("Camera")
		requestPermissionsByJs(page)
		answerDialog(activity, listOf("Camera"))
		page.names = names("Foo")
		// The same page object is reused with an unknown name, so its fail callback gets the
		// unknown map.
		requestPermissionsByJs(page)
		// The check ran before the grant, so its callback got denied once.
		assertEquals(listOf(listOf("denied")), status.calls)
		assertEquals(listOf(listOf(mapOf("Camera" to "granted"))), (page.success as Callback).calls)
		assertEquals(listOf(listOf(unknown)), (page.fail as Callback).calls)
	}
}
