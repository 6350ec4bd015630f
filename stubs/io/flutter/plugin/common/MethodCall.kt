// Stand-in for Flutter's MethodCall (not served here).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
