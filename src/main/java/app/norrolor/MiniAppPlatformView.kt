/*
 * Hosts a mini app inside a Flutter platform view: a FrameLayout holds a WebView that is driven by
 * a MiniAppSession. On construction the view registers with the plugin under its view id and
 * starts a session at once; dispose detaches it and tears the session down. ensureSession creates
 * a session lazily, so a new one can be built after destroySession. Session state changes are
 * mapped to strings and reported to the plugin with the view id, app id and version. Host API
 * calls are routed to the plugin and all other calls to HostApiBridge.
 */
package app.norrolor

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import miniapp.CodedException
import miniapp.ContainerView
import miniapp.HostApiBridge
import miniapp.MiniAppPackageRecord
import miniapp.MiniAppSession
import miniapp.PackageState
import org.json.JSONObject

class MiniAppPlatformView(
    context: Context,
    private val viewId: Int,
    private val plugin: NorroLorPlugin,
) : PlatformView, ContainerView {
    /**
     * Returned to Flutter as the view itself, so it lives as long as this object while its WebView
     * child is replaced with each session.
     */
    private val container = FrameLayout(context)
    private var webView: WebView? = null
    /**
     * Set together with webView in ensureSession and cleared together in destroySession; null
     * means no session is running, and most forwarding methods then do nothing.
     */
    private var session: MiniAppSession? = null

    init {
        plugin.attachView(viewId, this)
        ensureSession()
    }

    private fun ensureSession(): MiniAppSession {
        // Reuses a running session, so repeated calls never stack a second WebView into the
        // container.
        session?.let { return it }
        val webView = WebView(container.context)
        container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val apiHandler = RoutingApiHandler(plugin, HostApiBridge(container.context))
        val session = MiniAppSession(webView, apiHandler) { state, message, appId, version, extra ->
            reportState(state, message, appId, version, extra)
        }
        // The fields are assigned before start(), so any code reached during start that reads
        // session or webView sees this new session.
        this.webView = webView
        this.session = session
        session.start()
        return session
    }

    override fun getView(): View = container

    override fun dispose() {
        plugin.detachView(viewId)
        destroySession()
    }
    override fun onStateChanged(state: String) { plugin.notifyStateChanged(viewId, state, null, currentAppId(), currentVersion()) }
    fun currentVersion(): String? = session?.getVersion()
    override fun currentAppId(): String? = session?.getAppId()
    override fun onFlutterViewDetached() = Unit
    override fun destroyComponent(payload: JSONObject) {
        session?.destroyComponent(payload)
    }
    override fun pauseComponent(payload: JSONObject) {
        session?.pauseComponent(payload)
    }
    override fun resumeComponent(payload: JSONObject) {
        session?.resumeComponent(payload)
    }
    override fun updateTheme(theme: JSONObject) {
        session?.updateTheme(theme)
    }
    override fun updateComponentProps(payload: JSONObject) {
        session?.updateComponentProps(payload)
    }
    override fun onInputConnectionLocked() = Unit
    override fun onFlutterViewAttached(flutterView: View) {}
    override fun invokeAgentTool(payload: JSONObject, callback: (Result<Any?>) -> Unit) {
        val session = session
        // Without a session the callback still fires, with a NO_SESSION failure, so the caller
        // always gets a reply.
        if (session != null) {
            session.invokeAgentTool(payload, callback)
        } else {
            callback(Result.failure(CodedException("NO_SESSION", "Mini app session is not running.")))
        }
    }
    override fun onInputConnectionUnlocked() = Unit

    override fun navigateTo(
        url: String,
    ) {
        session?.navigateTo(url)
    }

    override fun redirectTo(
        url: String,
    ) {
        session?.redirectTo(url)
    }

    override fun navigateBack(
        delta: Int,
    ) {
        session?.navigateBack(delta)
    }

    override fun openComponent(
        record: MiniAppPackageRecord,
        payload: JSONObject,
    ) {
        // Calling ensureSession here lets a component open even after destroySession, by first
        // building a fresh WebView and session.
        ensureSession().openComponent(record, payload)
    }

    override fun openPackage(
        record: MiniAppPackageRecord,
        entryUrl: String?,
    ) {
        ensureSession().openPackage(record, entryUrl)
    }

    override fun closePackage() {
        session?.closePackage()
    }

    override fun clearCache() {
        // Passing true also clears the WebView's disk cache, not only its memory cache.
        webView?.clearCache(true)
        session?.clearPackages()
    }

    override fun destroySession() {
        // App id and version are read before the session is closed and nulled, because both
        // getters return null afterwards.
        val oldAppId = currentAppId()
        val oldVersion = currentVersion()
        session?.close()
        container.removeAllViews()
        webView = null
        session = null
        // The destroyed notice is sent even when no session existed, and then both ids are null.
        plugin.notifyStateChanged(viewId, "destroyed", "Session destroyed", oldAppId, oldVersion)
    }

    private fun reportState(
        state: PackageState,
        message: String?,
        appId: String?,
        version: String?,
        extra: Map<String, Any?>,
    ) {
        // The when expression has to cover every PackageState, so adding a state without a string
        // here fails to compile.
        plugin.notifyStateChanged(viewId, when (state) {
            PackageState.LOADING_RUNTIME -> "loadingRuntime"
            PackageState.RUNTIME_PAGE_LOADED -> "runtimePageLoaded"
            PackageState.RUNTIME_READY -> "runtimeReady"
            PackageState.QUEUED_PACKAGE -> "queuedPackage"
            PackageState.LOADING_PACKAGE -> "loadingPackage"
            PackageState.RUNNING -> "running"
            PackageState.CLOSED -> "closed"
            PackageState.FAILED -> "failed"
        }, message, appId, version, extra)
    }
}
