// Stand-in for the uni-app runtime, the host that loads this plug-in: only what the plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

open class Map<K, V> : java.util.LinkedHashMap<K, V>()

open class UTSArray<E> : ArrayList<E>() {
	fun push(vararg items: E): Int {
		addAll(items)
		return size
	}
}

/** A JS function handed to native code; the host's bridge implements invoke. */
abstract class UTSCallback {
	var fnJS: Any? = null

	abstract fun invoke(vararg args: Any?): Any?
}

fun <E> resolveUTSKeyIterator(array: UTSArray<E>): Iterable<E> = array

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object UTSAndroid {
	private var appContext: Context? = null
	private var uniActivity: Activity? = null

	/** Called by the host when it loads the plug-in into an app page's activity. */
	fun attach(context: Context, activity: Activity) {
		appContext = context
		uniActivity = activity
	}

	fun getAppContext(): Context? = appContext

	fun getUniActivity(): Activity? = uniActivity
}
