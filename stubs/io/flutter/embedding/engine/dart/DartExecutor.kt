// Stands in for Flutter's Android embedding (no registry here serves it): only what this app calls.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
