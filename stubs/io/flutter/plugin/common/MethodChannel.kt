// Stand-in for Flutter's MethodChannel (not served here): hands everything to the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    /**
     * Passes the call unencoded; real Flutter channels encode it into bytes first.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.invokeMethod(name, MethodCall(method, arguments), callback)
}
