package plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The app's own plugin, which PluginSetup and MainActivity.onCreate add to the engine. */
class AppPlugin : FlutterPlugin
