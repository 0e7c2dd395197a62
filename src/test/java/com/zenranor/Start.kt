package com.zenranor

import android.os.Looper
import io.flutter.plugin.common.DartReply
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val requestChannel = "samples.flutter.io/requestApi"

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side for one call, given
 * as -Dmethod=NAME, -Dargs='{JSON object}' and -Dchannel (samples.flutter.io/requestApi by
 * default), then prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val method = System.getProperty("method") ?: return println("give -Dmethod=NAME")
        val arguments = System.getProperty("args")?.let { fromJson(JSONObject(it)) }
        val reply = send(launch(), method, arguments, System.getProperty("channel") ?: requestChannel)
        println(
            when {
                !reply.replied -> "no reply"
                reply.notImplemented -> "notImplemented"
                reply.errorCode != null -> "error: ${reply.errorCode}"
                else -> "reply: ${reply.value}"
            }
        )
    }
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Sends a call as the Dart side does and idles the main looper until it is answered or 3 s pass. */
fun send(activity: MainActivity, method: String, arguments: Any? = null, channel: String = requestChannel): DartReply {
    val reply = activity.flutterEngine!!.dartExecutor.binaryMessenger.sendFromDart(channel, method, arguments)
    repeat(300) {
        if (reply.replied) return reply
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return reply
}

/** JSON objects become HashMaps, as Flutter's codec hands them over. */
private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = fromJson(value.get(it)) } }
    JSONObject.NULL -> null
    else -> value
}
