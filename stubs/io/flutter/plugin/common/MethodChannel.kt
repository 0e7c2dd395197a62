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
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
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

/** What the Dart side gets. A call takes one reply, and a second throws, as in Flutter. */
class DartReply : MethodChannel.Result {
    var replied = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var notImplemented = false
        private set

    private fun reply() {
        check(!replied) { "Reply already submitted" }
        replied = true
    }

    override fun success(result: Any?) {
        reply()
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply()
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        reply()
        notImplemented = true
    }
}
