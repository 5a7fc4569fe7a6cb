/*
 * Typed options for requestPermissions: the permission names plus success and fail callbacks, each
 * given one Map, all marked @JsonNotNull.
 */
package uts.sdk.modules.permissionHandler

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PermissionAndroidObject  constructor(
        @JsonNotNull
        var names: UTSArray<String>,

        @JsonNotNull
        var success: (data: Any) -> Unit,

        @JsonNotNull
        var fail: (err: Any) -> Unit) 
        :UTSObject() {
}
