// Stand-in for the Flutter engine's plug-in API (not served here): what NorroLorPlugin overrides
// and reads. Whoever plays the engine builds the binding and calls attach and detach.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
    )
}
