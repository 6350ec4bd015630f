/*
 * Hosts a mini app runtime page in a WebView and relays traffic both ways between it and native
 * code. Outbound calls go through send(), which queues them until the page posts "runtime.ready"
 * and then runs them as injected JavaScript. Inbound JSON arrives through the web message
 * listener: lifecycle events drive state and timeouts, and API requests are checked against the
 * package's declared permissions before reaching hostAdapter, whose answer is posted back to the
 * page. openPackage and openComponent also set the directory, authority and MIME map used to serve
 * "mini-resource" URLs. Every state change is reported through onStateChanged, and close() is
 * final.
 */
package miniapp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID

/**
 * onStateChanged receives, in order, the state, a message, appId, version and a details map, all
 * supplied by notifyState.
 */
class MiniAppSession(
    private val webView: WebView,
    private val hostAdapter: ApiHandler,
    private val onStateChanged: (PackageState, String?, String?, String?, Map<String, Any?>) -> Unit
) {
  /**
   * Timeouts, script evaluation, replies and WebView teardown are all posted to the main looper,
   * so they run on the UI thread whichever thread calls in.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Serves the app's bundled assets on the loader's default domain, so the default runtime URL in
   * loadUrl resolves to the asset file mini-container/index.html.
   */
  private val assetLoader =
      WebViewAssetLoader.Builder()
          .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(webView.context))
          .build()

  /**
   * Once set it is never cleared; ensureOpen throws on it, and evaluateScript and deliverMessage
   * quietly skip work when it is set.
   */
  private var closed = false
  /**
   * Set only by the "runtime.ready" event and cleared by loadUrl and close; send() queues every
   * call while it is false.
   */
  private var runtimeReady = false
  private var appId: String? = null
  private var version: String? = null
  /**
   * Parsed from record.permissions; handleRawMessage rejects a core API whose name is not in this
   * set.
   */
  private var declaredPermissions = setOf<String>()
  /**
   * Added to every API call's context as "hostContext"; an empty object is sent when this is null.
   */
  private var hostContext: JSONObject? = null
  // Read by resource requests on the WebView's own thread.
  @Volatile private var packageDir: File? = null
  @Volatile private var packageHost: String? = null
  /**
   * Maps a resource path to its MIME type and doubles as the allowlist: a path missing here is
   * never served.
   */
  @Volatile private var mimeTypes = emptyMap<String, String>()
  // Calls sent before the runtime reports ready; flushed on "runtime.ready".
  private val pendingCalls = mutableListOf<Pair<String, JSONObject>>()
  /**
   * Keyed by a random requestId. Each callback is removed before it runs, either on a matching
   * "agent.tool_result", when its queued call is dropped or in close(), so it fires at most once.
   */
  private val pendingAgentCalls = linkedMapOf<String, (Result<Any?>) -> Unit>()
  private var runtimeTimeout: Runnable? = null
  private var openTimeout: Runnable? = null

  /**
   * Runs at construction so the client and message listener are in place before any page loads.
   */
  init {
    setupWebView()
  }

  fun start() = loadUrl()

  /**
   * Only the default runtime URL is checked by RuntimeManifestVerifier; any other URL loads
   * without that check.
   */
  fun loadUrl(url: String = "https://appassets.androidplatform.net/assets/mini-container/index.html") {
    ensureOpen()
    if (url == "https://appassets.androidplatform.net/assets/mini-container/index.html") {
      // On failure, queued calls are dropped and FAILED is reported, and the method returns before
      // the page or package fields are touched.
      runCatching {
        RuntimeManifestVerifier.verifyRuntime(webView.context.applicationContext)
      }.onFailure { error: Throwable ->
        runtimeReady = false
        dropPendingCalls()
        notifyState(
            PackageState.FAILED,
            message = error.message ?: "Runtime integrity verification failed"
        )
        return
      }
    }
    // Every new load starts from a blank session: no app, no permissions, no served resources and
    // an empty queue.
    runtimeReady = false
    dropPendingCalls()
    appId = null
    version = null
    declaredPermissions = emptySet()
    hostContext = null
    resetPackageState()
    // startRuntimeTimeout does not cancel an earlier runnable itself, so both timers are cleared
    // here first; otherwise a timer from the previous load could report FAILED during this one.
    cancelRuntimeTimeout()
    cancelOpenTimeout()
    notifyState(PackageState.LOADING_RUNTIME, message = "Loading runtime")
    startRuntimeTimeout()
    webView.loadUrl(url)
  }

  /**
   * Resource serving is set up before the call is sent, so files are available as soon as the page
   * asks for them.
   */
  fun openPackage(record: MiniAppPackageRecord, path: String?) {
    ensureOpen()
    appId = record.appId
    version = record.version
    declaredPermissions = parsePermissions(record.permissions)
    hostContext = record.hostContext
    applyPackageRecord(record)
    val ready = runtimeReady
    notifyState(
        if (ready) PackageState.LOADING_PACKAGE else PackageState.QUEUED_PACKAGE,
        if (ready) "Loading package" else "Waiting for runtime",
        appId = record.appId,
        version = record.version
    )
    // While the runtime is not ready, no open timeout starts here; the "runtime.ready" branch
    // starts it later for whatever appId and version are current then.
    if (runtimeReady) {
      startOpenTimeout(record.appId, record.version)
    }
    send("openPackage", record.toJsonWithPath(path))
  }

  fun openComponent(record: MiniAppPackageRecord, payload: JSONObject) {
    ensureOpen()
    appId = record.appId
    version = record.version
    declaredPermissions = parsePermissions(record.permissions)
    hostContext = record.hostContext
    applyPackageRecord(record)
    val ready = runtimeReady
    notifyState(
        if (ready) PackageState.LOADING_PACKAGE else PackageState.QUEUED_PACKAGE,
        if (ready) "Loading component" else "Waiting for runtime",
        appId = record.appId,
        version = record.version
    )
    if (runtimeReady) {
      startOpenTimeout(record.appId, record.version)
    }
    // Payload keys are copied over the record's JSON, and put replaces existing keys, so a payload
    // field with the same name as a record field wins.
    send("openComponent", record.toJsonWithPath(null).apply {
      val fields = payload.keys()
      while (fields.hasNext()) {
        val key = fields.next()
        put(key, payload.opt(key))
      }
    })
  }

  /**
   * These pass the payload unchanged and are queued like any other call until the runtime is
   * ready.
   */
  fun updateComponentProps(payload: JSONObject) = send("updateComponentProps", payload)
  fun pauseComponent(payload: JSONObject) = send("pauseComponent", payload)
  fun resumeComponent(payload: JSONObject) = send("resumeComponent", payload)
  fun destroyComponent(payload: JSONObject) = send("destroyComponent", payload)

  /**
   * appId and version stay as they are; they are cleared only when the page reports
   * "package.closed".
   */
  fun clearPackages() {
    resetPackageState()
    declaredPermissions = emptySet()
    hostContext = null
    send("clearPackages", JSONObject())
  }

  /**
   * Only resource serving stops here; permissions and host context stay until the page reports
   * "package.closed".
   */
  fun closePackage() {
    resetPackageState()
    send("closePackage", JSONObject())
  }

  /**
   * A second call returns at once. Callbacks are copied and the map cleared before they run, so
   * every waiting agent call fails exactly once with AGENT_TOOL_CANCELLED.
   */
  fun close() {
    if (closed) return
    closed = true
    cancelRuntimeTimeout()
    cancelOpenTimeout()
    runtimeReady = false
    pendingCalls.clear()
    val agentCalls = pendingAgentCalls.values.toList()
    pendingAgentCalls.clear()
    agentCalls.forEach { callback ->
      callback(Result.failure(
          CodedException("AGENT_TOOL_CANCELLED", "Mini app session closed.")
      ))
    }
    appId = null
    version = null
    declaredPermissions = emptySet()
    hostContext = null
    resetPackageState()
    // Teardown is posted; because closed is already true, scripts and replies still queued on the
    // handler are skipped by evaluateScript and deliverMessage.
    mainHandler.post { destroyWebView() }
  }

  fun handleRawMessage(rawMessage: String) {
    val parsed = runCatching { JSONObject(rawMessage) }
    // Unparseable input still gets a reply, with an empty id and empty traceId, since no id could
    // be read.
    val json = parsed.getOrNull() ?: run {
      sendError("", "INVALID_MESSAGE", parsed.exceptionOrNull()?.message ?: "Invalid bridge message")
      return
    }
    val type = json.optString("type")
    // Lifecycle events skip the id and name checks and the permission gate entirely.
    if (type.isLifecycleEvent()) {
      handlePackageEvent(type, json)
      return
    }
    val id = json.optString("id")
    val traceId = json.optString("traceId")
    val name = json.optString("name")
    val params = json.optJSONObject("params") ?: JSONObject()
    val context = json.optJSONObject("context") ?: JSONObject()
    // optString returns an empty string for a missing key, so this also catches messages without
    // id or name.
    if (id.isBlank() || name.isBlank()) {
      sendError(id, "INVALID_MESSAGE", "Bridge message requires id and name", traceId)
      return
    }
    // Only core API names are gated. For example, "ac.readMemory" not listed in permissions gets
    // PERMISSION_REQUIRED, while "ac.showToast" reaches hostAdapter undeclared.
    if (isNativeApi(name) && name !in declaredPermissions) {
      sendError(
        id,
        "PERMISSION_REQUIRED",
        "Permission \"$name\" is not declared in manifest.permissions.",
        traceId
      )
      return
    }
    // Failures that are not CodedException are reported as NATIVE_ERROR, using the exception
    // message or a default text.
    hostAdapter.invokeApi(name, params, context.withHostContext()) { result ->
      result
          .onSuccess { sendResult(id, it, traceId) }
          .onFailure { error ->
            val code = (error as? CodedException)?.code ?: "NATIVE_ERROR"
            sendError(id, code, error.message ?: "Native API failed", traceId)
          }
    }
  }

  /**
   * The callback is registered before sending so a "agent.tool_result" can match it; if the call
   * is still queued when the runtime is reset, dropPendingCalls cancels it.
   */
  fun invokeAgentTool(payload: JSONObject, callback: (Result<Any?>) -> Unit) {
    ensureOpen()
    val requestId = UUID.randomUUID().toString()
    pendingAgentCalls[requestId] = callback
    // Round-tripping through a string copies the payload, so adding requestId does not change the
    // caller's object.
    send(
        "invokeAgentTool",
        JSONObject(payload.toString()).put("requestId", requestId)
    )
  }

  fun navigateTo(url: String) {
    send("navigateTo", JSONObject().put("url", url))
  }

  fun redirectTo(url: String) {
    send("redirectTo", JSONObject().put("url", url))
  }

  fun navigateBack(delta: Int) {
    // The delta is at least 1, so 0 or -3 both navigate back one step.
    send("navigateBack", JSONObject().put("delta", maxOf(1, delta)))
  }

  fun updateTheme(theme: JSONObject) {
    // Sent as a copy, so later changes to the caller's object do not affect a queued call.
    send("updateTheme", JSONObject(theme.toString()))
  }

  fun getAppId(): String? = appId

  fun getVersion(): String? = version

  /**
   * The queue has no size limit and keeps call order; it is flushed in that order on
   * "runtime.ready".
   */
  fun send(method: String, payload: JSONObject) {
    if (!runtimeReady) {
      pendingCalls.add(method to payload)
      return
    }
    invokeWebMethod(method, payload)
  }

  private fun setupWebView() {
    webView.webViewClient = object : WebViewClient() {
      // Reported for every finished page load; readiness is still signalled only by
      // "runtime.ready".
      override fun onPageFinished(view: WebView?, url: String?) {
        notifyState(PackageState.RUNTIME_PAGE_LOADED, "Runtime page loaded")
      }

      // The asset loader is tried first, then "mini-resource" URLs; null for anything else lets
      // the WebView load it normally.
      override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        return assetLoader.shouldInterceptRequest(uri)
            ?: shouldInterceptResource(uri.scheme, uri.host, uri.path)
      }
    }
    // The runtime needs JavaScript and DOM storage; file and content access are off and mixed
    // content is blocked.
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      allowContentAccess = false
      allowFileAccess = false
      allowFileAccessFromFileURLs = false
      allowUniversalAccessFromFileURLs = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }
    // This can run during construction, so onStateChanged may get FAILED before the constructor
    // returns; with no listener the page cannot report readiness and the runtime timeout will also
    // report FAILED.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      notifyState(PackageState.FAILED, "WebView does not support secure MiniApp messaging")
      return
    }
    // The origin rule limits which pages get the bridge object, and onPostMessage checks origin
    // and main frame again, so messages from iframes are ignored.
    WebViewCompat.addWebMessageListener(
        webView,
        MESSAGE_BRIDGE_NAME,
        setOf("https://appassets.androidplatform.net"),
        object : WebViewCompat.WebMessageListener {
          override fun onPostMessage(
              view: WebView,
              message: WebMessageCompat,
              sourceOrigin: Uri,
              isMainFrame: Boolean,
              replyProxy: JavaScriptReplyProxy
          ) {
            if (isMainFrame && sourceOrigin.toString() == "https://appassets.androidplatform.net") {
              message.data?.let { handleRawMessage(it) }
            }
          }
        }
    )
  }

  private fun shouldInterceptResource(scheme: String?, host: String?, path: String?): WebResourceResponse? {
    if (scheme != "mini-resource") return null
    val dir = packageDir ?: return emptyResponse()
    if (host != packageHost) return emptyResponse()
    val requested = path?.removePrefix("/") ?: return emptyResponse()
    // Only paths listed in record.resources are served. Every refusal returns an empty body rather
    // than null, so the WebView does not handle the request itself.
    val mime = mimeTypes[requested] ?: return emptyResponse()
    val file = File(dir, requested)
    // The trailing separator stops a sibling such as "pkg2" from matching root "pkg"; canonical
    // paths also catch "../" segments and symlinks leading outside.
    val rootPath = dir.canonicalPath + File.separator
    return runCatching {
      // Only serve regular files that resolve inside the package directory.
      require(file.isFile && file.canonicalPath.startsWith(rootPath)) { "Forbidden resource" }
      // Encoding is left null; the file stream is handed to the WebView to read.
      WebResourceResponse(mime, null, file.inputStream())
    }.getOrElse { emptyResponse() }
  }

  private fun emptyResponse() = WebResourceResponse(
      "text/plain",
      "utf-8",
      ByteArrayInputStream(ByteArray(0))
  )

  /**
   * If the directory, authority or resource list is missing, serving is reset so files from an
   * earlier package are never served.
   */
  private fun applyPackageRecord(record: MiniAppPackageRecord) {
    val dir = record.localPackageDir?.let(::File)
    val host = record.resourceAuthority
    val resources = record.resources
    if (dir == null || host.isNullOrBlank() || resources == null) {
      resetPackageState()
      return
    }
    // The map is filled completely before it is assigned, so a resource request never sees a
    // half-built map; a repeated path keeps its last MIME type.
    val nextMimeTypes = mutableMapOf<String, String>()
    for (index in 0 until resources.length()) {
      val item = resources.optJSONObject(index) ?: continue
      // Entries are keyed by their path inside the package directory, as ArchiveInstaller lists them.
      val requested = item.optString("path")
      if (requested.isBlank()) continue
      // Entries without a MIME type are served as "application/octet-stream".
      nextMimeTypes[requested] = item.optString("mimeType").ifBlank {
        "application/octet-stream"
      }
    }
    packageDir = dir
    packageHost = host
    mimeTypes = nextMimeTypes
  }

  private fun resetPackageState() {
    packageDir = null
    packageHost = null
    mimeTypes = emptyMap()
  }

  /**
   * Reports FAILED if "runtime.ready" does not arrive within 10 seconds.
   */
  private fun startRuntimeTimeout() {
    val timeout = Runnable { onRuntimeTimeout() }
    runtimeTimeout = timeout
    mainHandler.postDelayed(timeout, BRIDGE_TIMEOUT_MILLIS)
  }

  /**
   * Cancelling first means only the latest open is timed; the runnable captures the appId and
   * version it was started for.
   */
  private fun startOpenTimeout(expectedAppId: String, expectedVersion: String) {
    cancelOpenTimeout()
    val timeout = Runnable { onOpenTimeout(expectedAppId, expectedVersion) }
    openTimeout = timeout
    mainHandler.postDelayed(timeout, BRIDGE_TIMEOUT_MILLIS)
  }

  private fun cancelRuntimeTimeout() {
    runtimeTimeout?.let(mainHandler::removeCallbacks)
    runtimeTimeout = null
  }

  private fun cancelOpenTimeout() {
    openTimeout?.let(mainHandler::removeCallbacks)
    openTimeout = null
  }

  /**
   * Queued calls are dropped; a queued agent tool call's callback gets AGENT_TOOL_CANCELLED, since
   * its result can no longer arrive.
   */
  private fun dropPendingCalls() {
    // Example: a queue of [openPackage, invokeAgentTool(requestId r1)] removes r1's callback,
    // empties the queue and fails r1 with AGENT_TOOL_CANCELLED; openPackage is simply discarded.
    val dropped = pendingCalls.filter { it.first == "invokeAgentTool" }
        .mapNotNull { (_, payload) -> pendingAgentCalls.remove(payload.optString("requestId")) }
    pendingCalls.clear()
    dropped.forEach { callback ->
      callback(Result.failure(CodedException("AGENT_TOOL_CANCELLED", "Mini app runtime is not ready.")))
    }
  }

  private fun onRuntimeTimeout() {
    // Has no effect once the session is closed or the runtime became ready before the timer ran.
    if (closed || runtimeReady) return
    dropPendingCalls()
    notifyState(PackageState.FAILED, "Runtime ready timeout")
  }

  private fun onOpenTimeout(expectedAppId: String, expectedVersion: String) {
    // Fires only if the same app and version are still current; after "package.closed" clears
    // them, or another package opens, it does nothing.
    if (closed || appId != expectedAppId || version != expectedVersion) return
    notifyState(
      PackageState.FAILED,
      "Package open timeout",
      appId = expectedAppId,
      version = expectedVersion
    )
  }

  private fun handlePackageEvent(type: String, json: JSONObject) {
    // Blank or missing fields become null; details are taken from the message but passed on only
    // for loading and running.
    val messageAppId = json.optString("appId").takeIf { it.isNotBlank() }
    val messageVersion = json.optString("version").takeIf { it.isNotBlank() }
    val debugMessage = json.optString("message").takeIf { it.isNotBlank() }
    val context = json.extractContext()
    when (type) {
      "runtime.ready" -> {
        cancelRuntimeTimeout()
        runtimeReady = true
        notifyState(
          PackageState.RUNTIME_READY,
          debugMessage ?: "Runtime ready",
          appId = messageAppId,
          version = messageVersion
        )
        // The queue is copied and cleared before flushing, and invokeWebMethod only posts scripts,
        // so the calls reach the page in their original order.
        val queued = pendingCalls.toList()
        pendingCalls.clear()
        queued.forEach { (method, payload) -> invokeWebMethod(method, payload) }
        val pendingAppId = appId
        val pendingVersion = version
        // Starts the open timeout that openPackage or openComponent skipped because the runtime
        // was not ready yet.
        if (pendingAppId != null && pendingVersion != null) {
          startOpenTimeout(pendingAppId, pendingVersion)
        }
      }

      "package.loading" -> {
        // A page-reported load restarts the timer for the ids it names, replacing any timer
        // started on the native side.
        if (messageAppId != null && messageVersion != null) {
          startOpenTimeout(messageAppId, messageVersion)
        }
        notifyState(
          PackageState.LOADING_PACKAGE,
          debugMessage ?: "Loading package",
          appId = messageAppId,
          version = messageVersion,
          details = context
        )
      }

      "package.running" -> {
        cancelOpenTimeout()
        notifyState(
          PackageState.RUNNING,
          debugMessage ?: "Package running",
          appId = messageAppId,
          version = messageVersion,
          details = context
        )
      }

      "package.error" -> {
        cancelOpenTimeout()
        notifyState(
          PackageState.FAILED,
          debugMessage ?: type,
          appId = messageAppId,
          version = messageVersion
        )
      }

      "runtime.error" -> {
        cancelRuntimeTimeout()
        cancelOpenTimeout()
        dropPendingCalls()
        notifyState(
          PackageState.FAILED,
          debugMessage ?: type,
          appId = messageAppId,
          version = messageVersion
        )
      }

      "package.closed" -> {
        // Native package state is cleared, but the state report carries the ids from the message
        // rather than the cleared fields.
        cancelOpenTimeout()
        appId = null
        version = null
        declaredPermissions = emptySet()
        hostContext = null
        resetPackageState()
        notifyState(
          PackageState.CLOSED,
          debugMessage ?: "Closed",
          appId = messageAppId,
          version = messageVersion
        )
      }
      "agent.tool_result" -> handleAgentToolResult(json)
    }
  }

  private fun handleAgentToolResult(json: JSONObject) {
    val requestId = json.optString("requestId")
    if (requestId.isBlank()) return
    // Unknown or already answered request ids are ignored, so each callback runs at most once.
    val callback = pendingAgentCalls.remove(requestId) ?: return
    // A missing "ok" reads as false, and a missing error object falls back to AGENT_TOOL_FAILED
    // with "Agent tool failed.".
    val result = if (json.optBoolean("ok")) {
      Result.success(json.opt("result"))
    } else {
      val error = json.optJSONObject("error")
      val code = error?.optString("code")
          ?.takeIf { it.isNotBlank() }
          ?: "AGENT_TOOL_FAILED"
      val message = error?.optString("message")
          ?.takeIf { it.isNotBlank() }
          ?: "Agent tool failed."
      Result.failure(CodedException(code, message))
    }
    callback(result)
  }

  private fun String.isLifecycleEvent(): Boolean = this in setOf(
      "runtime.ready",
      "package.loading",
      "package.running",
      "package.error",
      "runtime.error",
      "package.closed",
      "agent.tool_result"
  )

  private fun notifyState(
      state: PackageState,
      message: String?,
      appId: String? = null,
      version: String? = null,
      details: Map<String, Any?> = emptyMap()
  ) {
    onStateChanged(state, message, appId, version, details)
  }

  /**
   * Only keys listed in contextKeys are kept; absent keys and JSON nulls are left out, and nested
   * objects and arrays become Maps and Lists.
   */
  private fun JSONObject.extractContext(): Map<String, Any?> = contextKeys
      .mapNotNull { key ->
        if (!has(key) || isNull(key)) null else key to convertJsonValue(opt(key))
      }
      .toMap()

  /**
   * JSONObject.wrap turns maps, collections and arrays into JSON; when it gives null, put removes
   * the key, so the reply has no "result" field.
   */
  private fun sendResult(id: String, result: Any?, traceId: String) {
    postToWebView(JSONObject()
        .put("id", id)
        .put("traceId", traceId)
        .put("ok", true)
        .put("result", JSONObject.wrap(result)))
  }

  private fun sendError(id: String, code: String, message: String, traceId: String = "") {
    postToWebView(JSONObject()
        .put("id", id)
        .put("traceId", traceId)
        .put("ok", false)
        .put("error", JSONObject().put("code", code).put("message", message)))
  }

  /**
   * Makes a shallow copy of the page's context; appId and version are added only when set, and
   * hostContext is always present, replacing any same-named keys from the page.
   */
  private fun JSONObject.withHostContext(): JSONObject {
    val target = JSONObject()
    val fields = keys()
    while (fields.hasNext()) {
      val key = fields.next()
      target.put(key, opt(key))
    }
    appId?.let { target.put("appId", it) }
    version?.let { target.put("version", it) }
    return target.put("hostContext", hostContext ?: JSONObject())
  }

  /**
   * Recursively turns JSON and Kotlin containers into plain Maps and Lists, mapping
   * JSONObject.NULL to null.
   */
  private fun convertJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> value.toList()
    is Map<*, *> -> value.entries.associate { it.key.toString() to convertJsonValue(it.value) }
    is Iterable<*> -> value.map(::convertJsonValue)
    is Array<*> -> value.map(::convertJsonValue)
    else -> value
  }

  private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
    convertJsonValue(opt(key))
  }

  private fun JSONArray.toList(): List<Any?> = (0 until length()).map { index ->
    convertJsonValue(opt(index))
  }

  /**
   * Blank entries are dropped and duplicates collapse; optString turns non-string entries into
   * their text form.
   */
  private fun parsePermissions(array: JSONArray?): Set<String> {
    if (array == null) return emptySet()
    return buildSet {
      for (index in 0 until array.length()) {
        val permission = array.optString(index)
        if (permission.isNotBlank()) add(permission)
      }
    }
  }

  /**
   * Loading "about:blank" after stopLoading clears the running page before destroy().
   */
  private fun destroyWebView() {
    webView.removeJavascriptInterface(MESSAGE_BRIDGE_NAME)
    webView.stopLoading()
    webView.loadUrl("about:blank")
    webView.destroy()
  }

  /**
   * The payload's JSON text is placed directly in the script as an object literal.
   */
  private fun invokeWebMethod(method: String, payload: JSONObject) {
    // If the runtime object lacks the method, the call is pushed onto
    // window.__pendingNorroLorCalls for the page to pick up.
    val script = """
      (function() {
        var call = { method: "$method", payload: $payload };
        var target = window.NorroLorAndroid;
        if (target && typeof target[call.method] === "function") {
          target[call.method](call.payload);
          return;
        }
        window.__pendingNorroLorCalls = window.__pendingNorroLorCalls || [];
        window.__pendingNorroLorCalls.push(call);
      })();
    """.trimIndent()
    mainHandler.post { evaluateScript(script) }
  }

  private fun postToWebView(message: JSONObject) {
    // Replies are posted, so they are delivered in the order the results arrive.
    mainHandler.post { deliverMessage(message) }
  }

  private fun deliverMessage(message: JSONObject) {
    if (closed) return
    // If the page has not defined the receive function, the && stops the call and the message is
    // dropped.
    evaluateScript("window.NorroLorNativeBridge && window.NorroLorNativeBridge.receive($message)")
  }

  private fun evaluateScript(script: String) {
    if (closed) return
    webView.evaluateJavascript(script, null)
  }

  private fun ensureOpen() {
    // Throws IllegalStateException; send and the navigation and component helpers do not call it.
    check(!closed) { "MiniAppSession is closed." }
  }

  companion object {
    private const val MESSAGE_BRIDGE_NAME = "NorroLorNative"
    /**
     * Used for both the runtime-ready and the package-open timers.
     */
    private const val BRIDGE_TIMEOUT_MILLIS = 10_000L

    /**
     * The only keys copied from lifecycle events into the details map.
     */
    private val contextKeys = listOf(
        "route",
        "stackDepth",
        "canGoBack",
        "navigationStyle",
        "navigationTitle",
        "navigationBarBackgroundColor",
        "navigationBarTextStyle",
        "navigationBarTransparent",
        "agentTools"
    )

    // APIs that must be declared in manifest.permissions before use.
    private val coreApiNames = setOf(
        "ac.getAppContext",
        "ac.openChat",
        "ac.sendChat",
        "ac.openMiniApp",
        "ac.emitComponentEvent",
        "ac.requestComponentResize",
        "ac.readMemory",
        "ac.writeMemory"
    )

    /**
     * Core names plus the ungated APIs; only isSupportedApi reads this set.
     */
    private val allApiNames = coreApiNames + setOf(
        "ac.showToast",
        "ac.hideToast",
        "ac.showLoading",
        "ac.hideLoading",
        "ac.showModal",
        "ac.showActionSheet",
        "ac.getSetting",
        "ac.authorize",
        "ac.openSetting",
        "ac.setNavigationBarTitle",
        "ac.setNavigationBarColor",
        "ac.navigateTo",
        "ac.redirectTo",
        "ac.navigateBack",
        "ac.getCurrentPages",
        "ac.pageScrollTo",
        "ac.startPullDownRefresh",
        "ac.stopPullDownRefresh",
        "ac.request",
        "ac.uploadFile",
        "ac.downloadFile",
        "ac.saveFile",
        "ac.getFileInfo",
        "ac.getSavedFileList",
        "ac.removeSavedFile",
        "ac.readFile",
        "ac.writeFile",
        "ac.openDocument",
        "ac.getLocation",
        "ac.chooseLocation",
        "ac.startLocationUpdate",
        "ac.stopLocationUpdate",
        "ac.chooseMedia",
        "ac.previewImage",
        "ac.previewMedia",
        "ac.saveImageToPhotosAlbum",
        "ac.saveVideoToPhotosAlbum",
        "ac.setClipboardData",
        "ac.getClipboardData",
        "ac.setClipboardImage",
        "ac.getDeviceInfo",
        "ac.getWindowInfo",
        "ac.getNetworkType",
        "ac.onNetworkStatusChange",
        "ac.offNetworkStatusChange",
        "ac.shareAppMessage",
        "ac.showShareMenu",
        "ac.hideShareMenu",
        "ac.scanCode",
        "ac.openExternal",
        "ac.drawCanvas",
        "ac.clearCanvas",
        "ac.measureCanvasText",
        "ac.canvasToTempFilePath",
        "ac.playMedia",
        "ac.pauseMedia",
        "ac.seekMedia",
        "ac.getMediaInfo",
        "ac.startCameraPreview",
        "ac.stopCameraPreview",
        "ac.captureCamera",
        "ac.getMapCenterLocation",
        "ac.moveMapToLocation",
        "ac.includeMapPoints",
        "ac.openLocation",
        "ac.renderMermaid",
        "ac.captureNode"
    )

    /**
     * True only for the eight core names, the set handleRawMessage gates on declared permissions.
     */
    fun isNativeApi(apiName: String): Boolean = apiName in coreApiNames

    /**
     * The gated APIs are answered by the Flutter side through "hostApiInvoke".
     */
    fun isHostApi(apiName: String): Boolean = isNativeApi(apiName)

    /**
     * Any name starting with "ac.developer.", such as "ac.developer.x", also counts as supported.
     */
    fun isSupportedApi(apiName: String): Boolean =
        apiName in allApiNames || apiName.startsWith("ac.developer.")
  }
}
