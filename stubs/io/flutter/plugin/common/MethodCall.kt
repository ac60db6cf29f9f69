// Stands in for Flutter's Android embedding (no registry here serves it): only what this app calls.
package io.flutter.plugin.common

/** A call by name, with its arguments as the Dart side sent them: null, or a Map by key. */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
