/*
 * Builds a new XPermissionManager from the given context and activity on each call and forwards to
 * it. requestPermissions passes the ids on as a List and merges the manager's two callbacks into
 * one: null for the error map on success, and null for the result map on failure.
 */
package uts.sdk.modules.permissionHandler

import android.app.Activity
import android.content.Context

import com.gavin.permission_handler_android.XPermissionManager

import io.dcloud.uts.UTSArray

class PermissionHandlerKt {

	fun checkPermissionStatus(permission: Int, context: Context, activity: Activity,
     completeCallback: (status: Int) -> Unit) {
        XPermissionManager(context, activity)
            .checkPermissionStatus(permission, completeCallback)
    }

	fun requestPermissions( permissions: UTSArray<Int>, context: Context, activity: Activity,
     completeCallback: (Map<Int,Int>?,Map<String,String>?) -> Unit) {
        XPermissionManager(context, activity)
            .requestPermissions(permissions.toList(), { map ->completeCallback( map,null)
		}, { code, msg ->completeCallback( null,mapOf("code" to code, "msg" to msg))
		}
		)
    }
}
