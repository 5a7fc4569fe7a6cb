/*
 * Bridges script-side permission calls to a native permission manager by turning permission names
 * into integer ids and the returned integer statuses back into strings. checkPermission reports
 * one status string through a callback. requestPermissions gathers the recognised ids from a list
 * of names and answers once, through either the success or the fail callback of a
 * PermissionAndroidObject. The ...ByJs variants adapt script-side callback objects to these Kotlin
 * functions. Both native paths force the app context and the uni activity with !!, so both must be
 * available before either is called.
 */
package uts.sdk.modules.permissionHandler

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.console

/**
 * Maps native status codes 0 to 5 to names, so 4 yields "permanentlyDenied"; any other code falls
 * to the else branch.
 */
fun permissionStatusName(status: Int): String {
	when (status) {
		0 -> {
			return "denied"
		}

		1 -> {
			return "granted"

		}

		2 -> {
			return "restricted"

		}

		3 -> {
			return "limited"
		}

		4-> {
			return "permanentlyDenied"
		}

		5 -> {
			return "provisional"
		}

		else -> {
			return "unkonwn"
		}
	}
}

/**
 * Matching is exact and case-sensitive, and -1 marks an unrecognised name, which callers use to
 * reject the name or skip it.
 */
fun permissionIdByName(name: String): Int {

	when (name) {
		"Calendar" -> {
			return 0;
		}
		"Camera" -> {
			return 1;
		}
		"Contacts" -> {
			return 2;
		}
		"Location" -> {
			return 3;
		}
		"LocationAlways" -> {
			return 4;
		}
		"LocationWhenInUse" -> {
			return 5;
		}
		"MediaLibrary" -> {
			return 6;
		}
		"Microphone" -> {
			return 7;
		}
		"Phone" -> {
			return 8;
		}
		"Photos" -> {
			return 9;
		}
		"PhotosAddOnly" -> {
			return 10;
		}
		"Reminders" -> {
			return 11;
		}
		"Sensors" -> {
			return 12;
		}
		"Sms" -> {
			return 13;
		}
		"Speech" -> {
			return 14;
		}
		"Storage" -> {
			return 15;
		}
		"IgnoreBatteryOptimizations" -> {
			return 16;
		}
		"Notification" -> {
			return 17;
		}
		"AccessMediaLocation" -> {
			return 18;
		}
		"ActivityRecognition" -> {
			return 19;
		}
		"Unknown" -> {
			return 20;
		}
		"Bluetooth" -> {
			return 21;
		}
		"ManageExternalStorage" -> {
			return 22;
		}
		"SystemAlertWindow" -> {
			return 23;
		}
		"RequestInstallPackages" -> {
			return 24;
		}
		"AppTrackingTransparency" -> {
			return 25;
		}
		"RriticalAlerts" -> {
			return 26;
		}
		"AccessNotificationPolicy" -> {
			return 27;
		}
		"BluetoothScan" -> {
			return 28;
		}
		"BluetoothAdvertise" -> {
			return 29;
		}
		"BluetoothConnect" -> {
			return 30;
		}
		"NearbyWifiDevices" -> {
			return 31;
		}
		"Videos" -> {
			return 32;
		}
		"Audio" -> {
			return 33;
		}
		"ScheduleExactAlarm" -> {
			return 34;
		}
		"SensorsAlways" -> {
			return 35;
		}
		"CalendarWriteOnly" -> {
			return 36;
		}
		"CalendarFullAccess" -> {
			return 37;
		}
		"Assistant" -> {
			return 38;
		}
		"BackgroundRefresh" -> {
			return 39;
		}
		else -> {
			return -1;
		}
	}
}

/**
 * Reverses permissionIdByName for result keys; 20 has no branch of its own and reaches else, which
 * still returns "Unknown", the name that maps to 20.
 */
fun permissionNameById(id: Int): String {
	when (id) {
		0 -> {
			return "Calendar"
		}
		1 -> {
			return "Camera"
		}
		2 -> {
			return "Contacts"
		}
		3 -> {
			return "Location"
		}
		4 -> {
			return "LocationAlways"

		}
		5 -> {
			return "LocationWhenInUse"

		}
		6 -> {
			return "MediaLibrary"
		}
		7 -> {
			return "Microphone"
		}
		8 -> {
			return "Phone"
		}
		9 -> {
			return "Photos"
		}
		10 -> {
			return "PhotosAddOnly"
		}
		11 -> {
			return "Reminders"
		}
		12 -> {
			return "Sensors"
		}
		13 -> {
			return "Sms"
		}
		14 -> {
			return "Speech"
		}
		15 -> {
			return "Storage"
		}
		16 -> {
			return "IgnoreBatteryOptimizations"
		}
		17 -> {
			return "Notification"
		}
		18 -> {
			return "AccessMediaLocation"
		}
		19 -> {
			return "ActivityRecognition"
		}
		21 -> {
			return "Bluetooth"
		}
		22 -> {
			return "ManageExternalStorage"
		}
		23 -> {
			return "SystemAlertWindow"
		}
		24 -> {
			return "RequestInstallPackages"
		}
		25 -> {
			return "AppTrackingTransparency"
		}
		26 -> {
			return "RriticalAlerts"
		}
		27 -> {
			return "AccessNotificationPolicy"
		}
		28 -> {
			return "BluetoothScan"
		}
		29 -> {
			return "BluetoothAdvertise"
		}
		30 -> {
			return "BluetoothConnect"
		}
		31 -> {
			return "NearbyWifiDevices"
		}
		32 -> {
			return "Videos"
		}
		33 -> {
			return "Audio"
		}
		34 -> {
			return "ScheduleExactAlarm"
		}
		35 -> {
			return "SensorsAlways"
		}
		36 -> {
			return "CalendarWriteOnly"
		}
		37 -> {
			return "CalendarFullAccess"
		}
		38 -> {
			return "Assistant"
		}
		39 -> {
			return "BackgroundRefresh"
		}
		else -> {
			return "Unknown"
		}
	}
}

fun checkPermission(permission: String, complete: (status: String) -> Unit) {
	val permissionId = permissionIdByName(permission)
	// An unrecognised name is answered with a fixed message in place of a status name, and the
	// native manager is never called.
	if (permissionId == -1) {
		complete("unkown permission")
		return
	}
	// A new handler is built for each call, and the callback converts the integer status, so 1
	// reaches complete as "granted".
	PermissionHandlerKt().checkPermissionStatus(permissionId, UTSAndroid.getAppContext()!!,
		UTSAndroid.getUniActivity()!!,
		{ status -> complete(permissionStatusName(status)) })
}

fun requestPermissions(permission: PermissionAndroidObject){
	var permissionIds: UTSArray<Int> = UTSArray<Int>();
	var permissionId: Int = -1;
	// Unrecognised names are skipped without an error, so ["Camera","Foo"] requests only [1];
	// repeated names are pushed again.
	for (name in resolveUTSKeyIterator(permission.names)) {
		permissionId = permissionIdByName(name)
		if (permissionId == -1) {
			continue
		}
		permissionIds.push(permissionId)
	}
	// fail runs only when no name was recognised, which includes an empty names array; its code is
	// the string "-1", not a number.
	if(permissionIds.size == 0){
		val errorResult = Map<String, String>()
		errorResult["code"] = "-1"
		errorResult["msg"] = "unkown permission"
		permission.fail(errorResult)
		return
	}
	PermissionHandlerKt().requestPermissions(permissionIds, UTSAndroid.getAppContext()!!,UTSAndroid.getUniActivity()!!,
	{ result,errorResult->
		console.log(result,errorResult)
		// The native side sends either an error map with code and msg or a result map; the error
		// entries are copied into a fresh Map before fail is called.
		if(errorResult!=null){
			val outErrorResult = Map<String, String>()
			errorResult.forEach { key, value ->
				outErrorResult[key] = value
			}
			permission.fail(outErrorResult)
		}else{
			// Result keys are ids and values are statuses, so {1:1} becomes {"Camera":"granted"};
			// a null result still reaches success, with an empty map.
			val outResult = Map<String, String>()
			if(result!=null){
				result.forEach { key, value ->
					outResult[permissionNameById(key)] = permissionStatusName(value)
				}
			}
			permission.success(outResult)
		}
	}
	)
}
/**
 * A wrapper is stored in fnJS only when it is empty, so later calls reuse the same function, which
 * is then passed on as a one-String callback.
 */
fun checkPermissionByJs(permission: String, complete: UTSCallback) {
	if (complete.fnJS == null) {
		complete.fnJS = { result: String -> complete.invoke(result) }
	}
	checkPermission(permission, complete.fnJS as (result: String) -> Unit)
}

/**
 * The UTSCallback fields are wrapped in plain lambdas so that requestPermissions can call success
 * and fail directly; names is passed on as the same array reference.
 */
fun requestPermissionsByJs(permission: PermissionAndroidObjectJSONObject) {
	requestPermissions(PermissionAndroidObject(permission.names, { result: Any -> permission.success.invoke(result) }, { error: Any -> permission.fail.invoke(error) }))
}
