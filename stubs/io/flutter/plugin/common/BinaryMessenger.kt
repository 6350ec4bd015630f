// Stand-in for the Flutter engine's messenger (not served here): the engine's end of every
// MethodChannel. Whoever plays the engine implements it: it keeps each channel's handler, sends
// Dart's calls to it, and takes the calls that the platform side makes to Dart.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeMethod(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
