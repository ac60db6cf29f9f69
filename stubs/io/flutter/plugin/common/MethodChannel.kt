// Stands in for Flutter's Android embedding (no registry here serves it): only what this app calls.
package io.flutter.plugin.common

/** A named channel on a [BinaryMessenger]; calls pass in process, with no codec. */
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

    /** Sends a call to the Dart side. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartSide?.invoke(name, MethodCall(method, arguments))
    }
}
