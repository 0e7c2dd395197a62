// Stand-in for Flutter's engine: only what this project calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
