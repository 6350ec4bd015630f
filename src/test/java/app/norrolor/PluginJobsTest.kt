/*
 * Tests each channel job of NorroLorPlugin end to end on Robolectric, with an ExampleEngine
 * standing in for Flutter and Dart. Every action goes through engine.settle, so a helper returns
 * only after the main looper and the threads it started are done. Replies, calls to Dart and page
 * scripts collect in lists that assertions filter by view id. The helpers create views, post page
 * messages, open a demo package and read state changes, so each test describes a run of Dart and
 * page events and checks what each side saw.
 */
package app.norrolor

import app.norrolor.example.ExampleEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import miniapp.demoManifest
import miniapp.demoPackage
import miniapp.pageCall
import miniapp.pageReply
import miniapp.resourceRequest
import miniapp.withAssets
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/** One test a job, through the plug-in as a Flutter app attaches it. */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every call the plug-in made to Dart, in order; stateChanged calls carry a map holding viewId
     * and state.
     */
    private val invoked = mutableListOf<MethodCall>()
    /**
     * Each script a page ran, paired with its view id; the engine reports a script only when it
     * differs from the last one that view ran.
     */
    private val scripts = mutableListOf<Pair<Int, String>>()
    /**
     * What the dart result received: success values as given, errors as "error <code>", and
     * "notImplemented".
     */
    private val replies = mutableListOf<Any?>()
    private val engine = ExampleEngine(app, { invoked += it }, { viewId, script -> scripts += viewId to script })
    /**
     * Attached at construction, so every test starts with the channel handler and view factory
     * registered.
     */
    private val plugin = NorroLorPlugin().also { it.onAttachedToEngine(engine.binding) }
    private val dart = object : MethodChannel.Result {
        override fun success(result: Any?) {
            replies += result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies += "error $errorCode"
        }

        override fun notImplemented() {
            replies += "notImplemented"
        }
    }

    /**
     * Passing dart as the result means every reply lands in replies.
     */
    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        val before = replies.size
        engine.settle { engine.call(method, arguments, dart) }
        // "no reply" tells a call still waiting for an answer, or one with no handler, apart from
        // one that answered null; invokeAgentTool returns it until the page responds.
        return if (replies.size > before) replies.last() else "no reply"
    }

    private fun page(message: String, viewId: Int = 0) = engine.settle { engine.postFromPage(viewId, message) }

    /**
     * With ready false the page never sends runtime.ready, so tests can see what happens before
     * the runtime is up.
     */
    private fun create(viewId: Int = 0, ready: Boolean = true) {
        engine.settle { engine.create(viewId) }
        if (ready) page("""{"type":"runtime.ready"}""", viewId)
    }

    /**
     * Keeps only this view's stateChanged arguments, in the order they were sent.
     */
    private fun states(viewId: Int = 0) = invoked.filter { it.method == "stateChanged" }
        .map { it.arguments as Map<*, *> }
        .filter { it["viewId"] == viewId }

    private fun stateNames(viewId: Int = 0) = states(viewId).map { it["state"] }

    // The calls a session made in its page, as (method, payload).
    private fun pageCalls(viewId: Int = 0) = scripts.filter { it.first == viewId }.mapNotNull { pageCall(it.second) }

    private fun pageReplies(viewId: Int = 0) = scripts.filter { it.first == viewId }.mapNotNull { pageReply(it.second) }

    /**
     * The demo package arguments plus the target viewId; demoPackage writes the files it is given
     * under cacheDir.
     */
    private fun open(viewId: Int = 0, manifest: JSONObject = demoManifest(), files: Map<String, String> = mapOf("app-service.js" to "export default {};")) =
        call("openPackage", demoPackage(app.cacheDir, manifest, files) + ("viewId" to viewId))

    @Suppress("UNCHECKED_CAST")
    private fun inspect() = call("inspectCache") as List<Map<String, Any?>>

    @Test
    fun attachRegistersTheChannelAndViewFactoryAndDetachDestroysEverySession() {
        create(0, ready = false)
        engine.settle { plugin.onDetachedFromEngine(engine.binding) }
        assertEquals("destroyed", stateNames().last())
        // After detach, ExampleEngine.call finds no handler and returns false, so nothing replies.
        assertEquals("no reply", call("install"))
    }

    @Test
    fun aNewViewLoadsTheVerifiedRuntimePageAndABadManifestFails() {
        create(0, ready = false)
        assertEquals(listOf("loadingRuntime"), stateNames())
        // The runtime page is loaded from the fixed app assets address, not from a package.
        assertEquals("https://appassets.androidplatform.net/assets/mini-container/index.html", engine.webView(0)!!.url)

        // An asset manifest holding only a formatVersion is enough to make the runtime check fail,
        // so view 1 reports failed instead of loadingRuntime.
        val broken = withAssets(app, mapOf("mini-container/runtime-manifest.json" to """{"formatVersion":2}"""))
        val brokenEngine = ExampleEngine(broken, { invoked += it }, { _, _ -> })
        NorroLorPlugin().onAttachedToEngine(brokenEngine.binding)
        brokenEngine.settle { brokenEngine.create(1) }
        assertEquals(listOf("failed"), stateNames(1))
    }

    @Test
    fun pageLifecycleEventsBecomeStateChangesAndTheRuntimeTimeoutFails() {
        create()
        page("""{"type":"package.loading","appId":"a","version":"1"}""")
        page("""{"type":"package.running","appId":"a","version":"1","route":"pages/home","stackDepth":2,"other":1}""")
        page("""{"type":"package.error","message":"boom"}""")
        page("""{"type":"package.closed"}""")
        page("""{"type":"runtime.error"}""")
        // Page events map to states one by one; package.error and runtime.error both become
        // failed.
        assertEquals(listOf("loadingRuntime", "runtimeReady", "loadingPackage", "running", "failed", "closed", "failed"), stateNames())
        // Only route and stackDepth are carried into the running state; the extra "other" field is
        // dropped.
        assertEquals(listOf("pages/home", 2, null), states()[3].let { listOf(it["route"], it["stackDepth"], it["other"]) })
        assertEquals("boom", states()[4]["message"])

        create(1, ready = false)
        // Ten seconds with no runtime.ready is enough for view 1 to fail.
        engine.settle { ShadowSystemClock.advanceBy(Duration.ofSeconds(10)) }
        assertEquals(listOf("loadingRuntime", "failed"), stateNames(1))
    }

    @Test
    fun openPackageInstallsOpensAndMarksThePackage() {
        create()
        assertNull(open())
        val (method, payload) = pageCalls().last()
        assertEquals("openPackage", method)
        assertTrue(File(payload.getString("localPackageDir"), "app-service.js").isFile)
        assertEquals("loadingPackage", stateNames().last())
        assertNotNull(inspect().single()["lastOpened"])

        val args = demoPackage(app.cacheDir) + ("viewId" to 0)
        // A wrong integrity value, a missing packageId and an unknown view each answer with an
        // error instead of opening.
        assertEquals("error invalid_package", call("openPackage", args + ("integrityValue" to "0".repeat(64))))
        assertEquals("error invalid_package", call("openPackage", args - "packageId"))
        assertEquals("error no_view", call("openPackage", args + ("viewId" to 7)))
    }

    @Test
    fun openComponentOpensTheComponentAndRepliesQueued() {
        create()
        val reply = call(
            "openComponent",
            demoPackage(app.cacheDir) + mapOf("viewId" to 0, "cardId" to "c1", "component" to "card", "props" to mapOf("n" to 1))
        )
        // The reply names the card by cardId and reports it queued, before the page has opened it.
        assertEquals(mapOf("id" to "c1", "component" to "card", "state" to "queued"), reply)
        val (method, payload) = pageCalls().last()
        assertEquals("openComponent", method)
        assertEquals(1, payload.getJSONObject("props").getInt("n"))
    }

    @Test
    fun closeFindsTheViewByAppId() {
        create(0)
        create(1)
        open(0)
        call("navigateTo", mapOf("viewId" to 1, "url" to "pages/a"))
        // Only view 0 opened the demo app, so close with appId "demo" reaches view 0 alone.
        assertNull(call("close", mapOf("appId" to "demo")))
        assertEquals("closePackage", pageCalls(0).last().first)
        assertFalse(pageCalls(1).any { it.first == "closePackage" })
    }

    @Test
    fun navigationCallsWaitForTheRuntimeAndReachThePage() {
        assertEquals("error no_view", call("navigateTo", mapOf("url" to "pages/a")))
        create(ready = false)
        // These calls are held until runtime.ready and then sent in order; the expected list shows
        // "path" turned into "url" and a delta of 0 sent as 1.
        assertNull(call("navigateTo", mapOf("url" to "home")))
        assertNull(call("redirectTo", mapOf("path" to "list")))
        assertNull(call("navigateBack", mapOf("delta" to 0)))
        assertTrue(pageCalls().isEmpty())
        page("""{"type":"runtime.ready"}""")
        assertEquals(
            listOf("navigateTo" to """{"url":"home"}""", "redirectTo" to """{"url":"list"}""", "navigateBack" to """{"delta":1}"""),
            pageCalls().map { it.first to it.second.toString() }
        )
    }

    @Test
    fun componentCallsReachThePage() {
        create()
        listOf("pauseComponent", "resumeComponent", "destroyComponent", "updateTheme").forEach {
            assertNull(call(it, mapOf("componentId" to "c1")))
        }
        // Unlike the four calls above, updateComponentProps replies with the component id and a
        // queued state.
        assertEquals(mapOf("id" to "c1", "state" to "queued"), call("updateComponentProps", mapOf("componentId" to "c1")))
        assertEquals(
            listOf("pauseComponent", "resumeComponent", "destroyComponent", "updateTheme", "updateComponentProps"),
            pageCalls().map { it.first }
        )
        assertEquals("c1", pageCalls().last().second.getString("componentId"))
    }

    @Test
    fun agentToolCallsAreAnsweredByThePage() {
        assertEquals("error no_view", call("invokeAgentTool", mapOf("tool" to "t")))
        create()
        // The reply stays pending until the page answers with the requestId the call put in its
        // payload.
        assertEquals("no reply", call("invokeAgentTool", mapOf("tool" to "t")))
        val requestId = pageCalls().last().second.getString("requestId")
        page("""{"type":"agent.tool_result","requestId":"$requestId","ok":true,"result":{"n":[1]}}""")
        // The page's JSON result reaches Dart as plain maps and lists.
        assertEquals(mapOf("n" to listOf(1)), replies.last())
    }

    @Test
    fun agentGenerationPackRepliesWithPlainValues() {
        // Plain means only string-keyed maps, lists, strings, numbers, booleans and null, checked
        // recursively.
        fun plain(value: Any?): Boolean = when (value) {
            is Map<*, *> -> value.keys.all { it is String } && value.values.all(::plain)
            is List<*> -> value.all(::plain)
            else -> value == null || value is String || value is Number || value is Boolean
        }
        val pack = call("agentGenerationPack")
        assertTrue(plain(pack))
        assertEquals("flutter", (pack as Map<*, *>)["sdk"])
    }

    @Test
    fun policyEvictsLeastRecentlyUsedBackgroundViewsAndALaterOpenRebuildsOne() {
        (0..2).forEach { create(it, ready = false) }
        // Navigating makes view 0 the most recently used, and with one warm session allowed the
        // assertion expects only view 1 destroyed.
        call("navigateTo", mapOf("viewId" to 0, "url" to "pages/a"))
        assertNull(call("configurePolicy", mapOf("maxWarmSessions" to 1)))
        assertEquals(listOf(false, true, false), (0..2).map { "destroyed" in stateNames(it) })
        // Until an open rebuilds it, the evicted view takes no navigation and is no fallback.
        assertEquals("error no_view", call("navigateTo", mapOf("viewId" to 1, "url" to "pages/b")))
        engine.settle { engine.dispose(0) }
        // With view 0 gone and view 1 evicted, a navigateTo with no viewId goes to view 2, which
        // then reports active.
        assertNull(call("navigateTo", mapOf("url" to "pages/b")))
        assertEquals("active", stateNames(2).last())

        open(1)
        // Opening on the evicted view rebuilds its session: it loads the runtime again and queues
        // the package until the runtime is ready.
        assertEquals(listOf("loadingRuntime", "queuedPackage"), stateNames(1).takeLast(2))
    }

    @Test
    fun theTotalLimitNeverEvictsTheActiveView() {
        (0..2).forEach { create(it, ready = false) }
        call("navigateTo", mapOf("viewId" to 1, "url" to "home"))
        engine.settle { engine.dispose(1) }
        // View 0, the earliest left, is active again while view 2 was used after it.
        call("configurePolicy", mapOf("maxTotalSessions" to 1))
        assertEquals(listOf(false, true), listOf(0, 2).map { "destroyed" in stateNames(it) })
    }

    @Test
    fun cacheIsInspectedPrunedAndCleared() {
        create()
        open(0, demoManifest().put("version", "1.0.0"))
        Thread.sleep(2) // lastOpened is wall-clock time
        open(0, demoManifest().put("version", "2.0.0"))
        assertEquals(listOf("1.0.0", "2.0.0"), inspect().map { it["version"] })
        // Pruning appId "demo" without keepLatest removes the older version and keeps the newer
        // one.
        assertEquals(listOf("1.0.0"), (call("pruneCache", mapOf("appId" to "demo")) as List<*>).map { (it as Map<*, *>)["version"] })
        assertEquals(listOf("2.0.0"), inspect().map { it["version"] })

        // Writes a storage value, so clearCache has something in mini_container_storage to wipe.
        page("""{"id":"1","name":"ac.setStorage","params":{"key":"k","value":1}}""")
        assertNull(call("clearCache"))
        assertEquals(emptyList<Any>(), inspect())
        assertEquals("clearPackages", pageCalls().last().first)
        assertTrue(app.getSharedPreferences("mini_container_storage", 0).all.isEmpty())
    }

    @Test
    fun pageApiCallsAreAnsweredByTheBridgeOrByDart() {
        create()
        open()
        page("""{"id":"1","name":"ac.getNetworkType"}""")
        page("""{"id":"2","name":"ac.getAppContext"}""")
        engine.hostReplies["ac.getAppContext"] = mapOf("user" to "u")
        page("""{"id":"3","name":"ac.getAppContext","context":{"page":"p"}}""")
        // Destructured in the order the messages were posted: the bridge answers getNetworkType
        // itself, and getAppContext fails until hostReplies gives Dart an answer.
        val (network, unbound, bound) = pageReplies()
        assertEquals("unknown", network.getJSONObject("result").getString("networkType"))
        assertEquals("HOST_API_NOT_BOUND", unbound.getJSONObject("error").getString("code"))
        assertEquals("u", bound.getJSONObject("result").getString("user"))
        val context = (invoked.last { it.method == "hostApiInvoke" }.arguments as Map<*, *>)["context"] as Map<*, *>
        // The context Dart receives merges the page's own context with the session's appId.
        assertEquals(listOf("p", "demo"), listOf(context["page"], context["appId"]))
    }

    @Test
    fun packageResourcesAndAppAssetsAreServed() {
        create()
        val manifest = demoManifest().put("resources", JSONArray().put(JSONObject().put("path", "img/logo.png")))
        open(0, manifest, mapOf("app-service.js" to "x", "img/logo.png" to "PNG", "secret.txt" to "s"))
        val webView = engine.webView(0)!!
        // Requests go through the WebView's client, as the page's loads would.
        fun fetch(url: String) = webView.webViewClient.shouldInterceptRequest(webView, resourceRequest(url))!!
        val logo = fetch("mini-resource://demo-1.0.0/img/logo.png")
        assertEquals("image/png" to "PNG", logo.mimeType to logo.data.reader().readText())
        // A file on disk that the manifest does not list under resources comes back with empty
        // content.
        assertEquals("", fetch("mini-resource://demo-1.0.0/secret.txt").data.reader().readText())
        val page = fetch("https://appassets.androidplatform.net/assets/mini-container/index.html")
        assertEquals(app.assets.open("mini-container/index.html").reader().readText(), page.data.reader().readText())
    }

    @Test
    fun disposingAViewDestroysItsSessionAndCancelsItsAgentCalls() {
        create()
        call("invokeAgentTool", mapOf("tool" to "t"))
        engine.settle { engine.dispose(0) }
        // Disposing cancels the pending agent call, so Dart gets an error instead of waiting
        // forever.
        assertEquals("error AGENT_TOOL_CANCELLED", replies.last())
        assertEquals("destroyed", stateNames().last())
        assertEquals("error no_view", call("navigateTo", mapOf("url" to "pages/a")))
    }

    @Test
    fun openIsNotSupportedInstallDoesNothingAndUnknownMethodsAreNotImplemented() {
        // Each call shows one outcome: open is refused, both install methods answer null, and an
        // unknown method is notImplemented.
        assertEquals("error not_supported", call("open", mapOf("appId" to "demo")))
        assertNull(call("install"))
        assertNull(call("installPackage"))
        assertEquals("notImplemented", call("unknown"))
    }
}
