// Stand-in for Flutter's method channels: only what this project calls, plus sendFromDart, the
// entry through which the Dart side (the example, the tests) calls a channel.
package io.flutter.plugin.common

/** Holds one handler per channel name. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers a call to the channel's handler. The reply may come later, on the main looper. */
    fun sendFromDart(channel: String, method: String, arguments: Any?): DartReply {
        val reply = DartReply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    fun hasArgument(key: String): Boolean = (arguments as? Map<*, *>)?.containsKey(key) == true
}

/** What the Dart side gets: the first reply only, as Flutter's messenger takes one reply a call. */
class DartReply : MethodChannel.Result {
    var replied = false
        private set
    var value: Any? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) {
        if (!replied) value = result
        replied = true
    }

    override fun notImplemented() {
        if (!replied) notImplemented = true
        replied = true
    }
}
