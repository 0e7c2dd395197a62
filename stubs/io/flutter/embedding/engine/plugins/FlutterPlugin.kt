// Stand-in for Flutter's plugin types: only what this project calls.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin

/** Keeps one plugin per class, as Flutter's registry does. */
class PluginRegistry {
    private val plugins = HashMap<Class<*>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        plugins.putIfAbsent(plugin.javaClass, plugin)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean = plugins.containsKey(pluginClass)
}
