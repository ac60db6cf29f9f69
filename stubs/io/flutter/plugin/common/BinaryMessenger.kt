// Stands in for Flutter's Android embedding (no registry here serves it): only what this app calls,
// and the Dart side's end of the channels, which the start and the tests play.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Receives what MethodChannel.invokeMethod sends to the Dart side, by channel name. */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

    /** What a call from the Dart side got back: "success" with its value, "error" with its code and message, or "notImplemented". */
    data class Reply(val status: String, val value: Any? = null, val errorCode: String? = null)

    /** Calls [method] on [channel] as the Dart side does; null when no handler is set or it has not answered. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorMessage, errorCode)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        }
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
        return reply
    }
}
