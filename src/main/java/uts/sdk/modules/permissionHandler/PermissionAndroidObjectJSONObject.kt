/*
 * Script-side form of the same options with UTSCallback callbacks; these lateinit fields must be
 * set before requestPermissionsByJs reads them.
 */
package uts.sdk.modules.permissionHandler

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PermissionAndroidObjectJSONObject :UTSJSONObject() {
    lateinit var names: UTSArray<String>

    lateinit var success: UTSCallback

    lateinit var fail: UTSCallback
}
