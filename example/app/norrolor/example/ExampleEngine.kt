package app.norrolor.example

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import io.flutter.plugin.platform.PlatformViewRegistry
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Flutter engine and the Dart side for the plug-in: keeps the channel handlers and view
 * factories it registers, makes Dart's calls and platform views, and answers "hostApiInvoke" from
 * hostReplies (notImplemented for any other API, as an app without a handler does). Hands on each
 * call the plug-in makes to Dart, and each script that a view's page runs.
 */
class ExampleEngine(
    context: Context,
    private val onInvoke: (MethodCall) -> Unit,
    private val onScript: (viewId: Int, script: String) -> Unit,
) : BinaryMessenger, PlatformViewRegistry {
    val binding = FlutterPlugin.FlutterPluginBinding(context, this, this)
    val hostReplies = mutableMapOf<String, Any?>()
    val views = mutableMapOf<Int, PlatformView>()
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val lastScripts = mutableMapOf<Int, String?>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun invokeMethod(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        onInvoke(call)
        val apiName = (call.arguments as? Map<*, *>)?.get("apiName")
        if (call.method == "hostApiInvoke" && apiName in hostReplies) {
            callback?.success(hostReplies[apiName])
        } else {
            callback?.notImplemented()
        }
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewTypeId, factory) == null

    /** A method call from Dart on "mini_container"; false when no handler is set. */
    fun call(method: String, arguments: Any?, result: MethodChannel.Result): Boolean {
        val handler = handlers["mini_container"] ?: return false
        handler.onMethodCall(MethodCall(method, arguments), result)
        return true
    }

    /** The view is made when Flutter shows it. */
    fun create(viewId: Int): PlatformView =
        factories.getValue("mini_container/view").create(binding.applicationContext, viewId, null).also { views[viewId] = it }

    fun dispose(viewId: Int) {
        views.remove(viewId)?.dispose()
    }

    /**
     * Runs the step, then the main looper until nothing is due, and waits for the threads that the
     * step started (openPackage installs on one) and for what they posted back.
     */
    fun settle(step: () -> Unit = {}) {
        val threads = Thread.getAllStackTraces().keys
        step()
        runMainLooper()
        (Thread.getAllStackTraces().keys - threads).forEach { it.join(10_000) }
        runMainLooper()
    }

    // A task at a time, so that each script a page runs is seen before the next replaces it.
    private fun runMainLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            views.keys.forEach { viewId ->
                val script = webView(viewId)?.let { shadowOf(it).lastEvaluatedJavascript }
                if (script != null && script != lastScripts.put(viewId, script)) onScript(viewId, script)
            }
            val idle = looper.isIdle
            if (!idle) looper.runOneTask()
        } while (!idle)
    }

    fun webView(viewId: Int): WebView? = (views[viewId]?.getView() as? ViewGroup)?.getChildAt(0) as? WebView

    /** What the view's runtime page posts: the WebView calls the bridge object's postMessage. */
    fun postFromPage(viewId: Int, message: String) {
        val bridge = shadowOf(webView(viewId)).getJavascriptInterface("NorroLorNative")
        bridge.javaClass.methods
            .single { it.name == "postMessage" && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .apply { isAccessible = true }
            .invoke(bridge, message)
    }
}
