/*
 * Plays React Native's part for the tests and the example: a ReactApplicationContext over the
 * Robolectric application with a JS side attached that records events, the modules taken from
 * AppUpdaterPackage by name, and @ReactMethods called by name with a promise.
 */
package com.lorderel

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

class JsHost(private val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    val ctx = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(ArrayList())
    val modules = AppUpdaterPackage().createNativeModules(ctx).associateBy { it.getName() }

    init {
        ctx.setJSModule(RCTDeviceEventEmitter::class.java, object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                val values = (data as WritableMap).toHashMap()
                events += eventName to values
                onEvent(eventName, values)
            }
        })
    }

    /** The data of every event of that name, in order. */
    fun events(name: String): List<Map<String, Any?>> =
        synchronized(events) { events.filter { it.first == name }.map { it.second } }

    fun stages(): List<Any?> = events("AppUpdaterStatus").map { it["stage"] }

    /** Calls module.method(args..., promise) the way the bridge does: by names. */
    fun call(module: String, method: String, vararg args: Any?): JsPromise {
        val target = modules.getValue(module)
        val fn = target.javaClass.methods.single {
            it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
        }
        return JsPromise().also { fn.invoke(target, *args, it) }
    }
}

class JsPromise : Promise {
    @Volatile var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String) {
        this.code = code
        this.message = message
        settled = true
    }

    /** Runs the main looper, where worker threads post their results, until this is settled. */
    fun await(): JsPromise {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (settled) return this
            check(System.currentTimeMillis() < end) { "promise never settled" }
            Thread.sleep(5)
        }
    }
}
