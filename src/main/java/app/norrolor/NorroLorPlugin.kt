/*
 * Bridges a Flutter method channel named "mini_container" to native mini-app sessions. On attach
 * it builds the package cache, the session manager and the channel, and registers a platform-view
 * factory whose views come back through attachView and detachView. Dart calls arrive in
 * onMethodCall, find their view by passing the argument map to SessionManager, and are either
 * forwarded or answered directly; opening a package first installs the archive on a worker thread.
 * Traffic from native code to Dart goes through notifyStateChanged and callHostApi, and both post
 * to the main looper before touching the channel. The lateinit fields are set only by
 * onAttachedToEngine, so no other method may run before it.
 */
package app.norrolor

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import miniapp.AgentPackGenerator
import miniapp.ArchiveInstaller
import miniapp.CodedException
import miniapp.MiniAppPackageRecord
import miniapp.PackageCache
import miniapp.SessionManager
import org.json.JSONObject

/**
 * One instance serves every platform view of an engine, and all those views share its session
 * manager and package cache.
 */
class NorroLorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Reading any of these lateinit fields before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context
    private lateinit var sessionManager: SessionManager
    private lateinit var packageCache: PackageCache

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // The cache and the session manager are created before the handler is set, so no Dart call
        // can arrive while they are still unset.
        packageCache = PackageCache(appContext)
        sessionManager = SessionManager()
        // The channel name and the view type string are the identifiers the Dart side must use to
        // reach this plugin.
        channel = MethodChannel(binding.binaryMessenger, "mini_container")
        channel.setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory(
            "mini_container/view",
            NorroLorViewFactory(appContext, this)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed first so that no new Dart call reaches sessions that are being
        // destroyed.
        channel.setMethodCallHandler(null)
        sessionManager.destroyAll()
    }

    fun attachView(viewId: Int, view: MiniAppPlatformView) {
        sessionManager.addSession(viewId, view)
    }

    fun detachView(viewId: Int) {
        sessionManager.removeSession(viewId)
    }

    /**
     * Sends a stateChanged event to Dart. The base fields are written first and the normalized
     * extra entries are written over them, so an extra key "state" replaces the state argument.
     */
    fun notifyStateChanged(
        viewId: Int,
        state: String,
        message: String? = null,
        appId: String? = null,
        version: String? = null,
        extra: Map<String, Any?> = emptyMap()
    ) {
        // MethodChannel.invokeMethod must run on the platform main thread, so the work is posted
        // there and callers may be on any thread.
        Handler(Looper.getMainLooper()).post {
            val payload = mutableMapOf<String, Any?>(
                "viewId" to viewId,
                "state" to state,
                "message" to message,
                "appId" to appId,
                "version" to version
            )
            extra.forEach { (key, value) -> payload[key] = JsonUtils.normalize(value) }
            channel.invokeMethod("stateChanged", payload)
        }
    }

    /**
     * Each branch answers result exactly once. Lifecycle, theme, props, close and navigateBack
     * calls answer success even when no view matches, while navigateTo, redirectTo,
     * invokeAgentTool, openPackage and openComponent answer with a no_view error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> result.error(
                "not_supported",
                "open(appId) requires a package record in this MVP. Use openPackage(...).",
                null
            )
            "close" -> {
                sessionManager.closePackage(callArguments(call))
                result.success(null)
            }
            "navigateTo" -> {
                val arguments = callArguments(call)
                // When navigateTo returns false, the call is reported to Dart as a no_view error.
                if (!sessionManager.navigateTo(arguments)) {
                    result.error("no_view", "Create NorroLorView before calling navigateTo.", null)
                } else {
                    result.success(null)
                }
            }
            "redirectTo" -> {
                val arguments = callArguments(call)
                if (!sessionManager.redirectTo(arguments)) {
                    result.error("no_view", "Create NorroLorView before calling redirectTo.", null)
                } else {
                    result.success(null)
                }
            }
            "navigateBack" -> {
                val arguments = callArguments(call)
                // delta defaults to 1 when it is missing or not a number, and a Dart double such
                // as 2.0 is truncated to 2 by toInt.
                sessionManager.getView(arguments)?.navigateBack((arguments["delta"] as? Number)?.toInt() ?: 1)
                result.success(null)
            }
            "invokeAgentTool" -> {
                val arguments = callArguments(call)
                val view = sessionManager.getView(arguments)
                if (view == null) {
                    result.error("no_view", "Create NorroLorView before invoking an agent tool.", null)
                    return
                }
                // The tool callback may arrive on any thread, so the reply is posted to the main
                // looper, where result must be answered.
                view.invokeAgentTool(JSONObject(arguments)) { outcome ->
                    Handler(Looper.getMainLooper()).post {
                        val value = outcome.getOrNull()
                        val error = outcome.exceptionOrNull()
                        if (error == null) {
                            result.success(JsonUtils.normalize(value))
                        } else {
                            // A CodedException keeps its own code. Any other error becomes
                            // AGENT_TOOL_FAILED, and a null message is replaced by a default one.
                            val code = (error as? CodedException)?.code ?: "AGENT_TOOL_FAILED"
                            result.error(code, error.message ?: "Agent tool failed.", null)
                        }
                    }
                }
            }
            "agentGenerationPack" ->
                result.success(JsonUtils.normalize(AgentPackGenerator.buildGenerationPack("flutter", "android")))
            "resumeComponent" -> {
                // The same argument map both selects the view and is passed to that view whole as
                // a JSONObject.
                sessionManager.getView(callArguments(call))?.resumeComponent(JSONObject(callArguments(call)))
                result.success(null)
            }
            "destroyComponent" -> {
                sessionManager.getView(callArguments(call))?.destroyComponent(JSONObject(callArguments(call)))
                result.success(null)
            }
            "pauseComponent" -> {
                sessionManager.getView(callArguments(call))?.pauseComponent(JSONObject(callArguments(call)))
                result.success(null)
            }
            "updateComponentProps" -> {
                val arguments = callArguments(call)
                sessionManager.getView(arguments)?.updateComponentProps(JSONObject(arguments))
                // The reply only echoes componentId with the state "queued". It does not say
                // whether any view took the update, and a missing id becomes an empty string.
                result.success(
                    mapOf(
                        "id" to (arguments["componentId"] ?: ""),
                        "state" to "queued"
                    )
                )
            }
            "updateTheme" -> {
                sessionManager.getView(callArguments(call))?.updateTheme(JSONObject(callArguments(call)))
                result.success(null)
            }
            "configurePolicy" -> {
                sessionManager.updatePolicy(callArguments(call))
                result.success(null)
            }
            "inspectCache" -> result.success(packageCache.inspect())
            "pruneCache" -> {
                // appId is null when it is absent or not a string, and keepLatest defaults to 1.
                // For example, the arguments {appId: "x"} lead to prune("x", 1).
                val arguments = callArguments(call)
                result.success(
                    packageCache.prune(
                        arguments["appId"] as? String,
                        (arguments["keepLatest"] as? Number)?.toInt() ?: 1
                    )
                )
            }
            "install", "installPackage" -> result.success(null)
            "clearCache" -> {
                // Sessions drop their caches and package serving before their package files and stored
                // data are wiped.
                sessionManager.clearCaches()
                packageCache.clear()
                // The whole mini_container_storage preferences file is wiped. apply writes to disk
                // asynchronously, so success is returned before the write finishes.
                appContext.getSharedPreferences("mini_container_storage", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                result.success(null)
            }
            "openPackage", "openComponent" -> {
                val arguments = callArguments(call)
                // Checking for the view before starting means no archive is installed for a call
                // that has nowhere to go. The view is checked again after installation, because it
                // may be gone by then.
                if (sessionManager.getView(arguments) == null) {
                    result.error("no_view", "Create NorroLorView before calling ${call.method}.", null)
                    return
                }
                // Installs the archive off the main thread; replies are posted back to it.
                Thread {
                    // Errors from parsing the record and from installing it both reach onFailure
                    // and are reported as invalid_package. On success, the record returned by
                    // installArchive is the one that gets opened.
                    runCatching {
                        val record = MiniAppPackageRecord.fromJson(arguments)
                        ArchiveInstaller(appContext).installArchive(record)
                    }.onSuccess { record ->
                        Handler(Looper.getMainLooper()).post {
                            if (call.method == "openPackage") {
                                // The optional path argument is passed separately, alongside the
                                // full argument map.
                                val delivered = sessionManager.openPackage(record, arguments["path"] as? String, arguments)
                                if (!delivered) {
                                    result.error(
                                        "no_view",
                                        "Create NorroLorView before calling openPackage.",
                                        null
                                    )
                                    return@post
                                }
                                // The package is marked as opened only after a session has
                                // accepted it.
                                packageCache.markOpened(record)
                                result.success(null)
                            } else {
                            val view = sessionManager.getView(arguments)
                            if (view == null) {
                                result.error("no_view", "Create NorroLorView before calling openComponent.", null)
                            } else {
                                view.openComponent(record, JSONObject(arguments))
                                packageCache.markOpened(record)
                                // cardId takes precedence over componentId, and with neither the
                                // id is an empty string. For example, {componentId: "c1"} produces
                                // a reply with id "c1".
                                val componentId = arguments["cardId"] ?: arguments["componentId"] ?: ""
                                result.success(
                                    mapOf(
                                        "id" to componentId,
                                        "component" to (arguments["component"] ?: ""),
                                        "state" to "queued"
                                    )
                                )
                                }
                            }
                        }
                    }.onFailure { error ->
                        Handler(Looper.getMainLooper()).post {
                            // error.message may be null, and it is then passed to Dart as a null
                            // message.
                            result.error("invalid_package", error.message, null)
                        }
                    }
                }.start()
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Asks the Dart side to run a host API and reports the outcome through callback. A Dart
     * success passes its value, a Dart error becomes a CodedException carrying Dart's code, and a
     * missing Dart handler becomes HOST_API_NOT_BOUND.
     */
    fun callHostApi(
        apiName: String,
        params: JSONObject,
        context: JSONObject,
        callback: (Result<Any?>) -> Unit
    ) {
        // The call is posted to the main looper so this method can be used from worker threads,
        // and the callback then runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod(
                "hostApiInvoke",
                mapOf(
                    "apiName" to apiName,
                    "params" to JsonUtils.toMap(params),
                    "context" to JsonUtils.toMap(context)
                ),
                object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        callback(Result.success(result))
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        callback(
                            Result.failure(
                                CodedException(errorCode, errorMessage ?: "Brightwave host API failed.")
                            )
                        )
                    }

                    override fun notImplemented() {
                        callback(
                            Result.failure(
                                CodedException(
                                    "HOST_API_NOT_BOUND",
                                    "Brightwave host API delegate is not registered."
                                )
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Any argument that is not a map, including null, yields an empty map. Lookups then find no
     * view, and numeric options fall back to their defaults.
     */
    private fun callArguments(call: MethodCall): Map<String, Any?> =
        call.arguments as? Map<String, Any?> ?: emptyMap()
}
