package registrar

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import plugin.AppPlugin

/** Registers the app's plugins with the engine that the activity configures. */
object PluginSetup {
    fun register(activity: Activity, flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AppPlugin())
    }
}
