/*
 * Drives MiniAppSession without a page. The WebView subclass only records the scripts the session
 * evaluates, and test messages enter through handleRawMessage. Robolectric's paused main looper is
 * advanced with idleFor, so work the session posts, and its delayed timeouts, run only when a case
 * idles. Assertions read the recorded scripts through pageCall and pageReply, and read the states
 * that the session's listener reports.
 */
package miniapp

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MiniAppSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scripts = mutableListOf<String>()
    private val webView = object : WebView(app) {
        // No JavaScript runs and resultCallback is never called; the session only sees its script
        // stored.
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts += script
        }
    }
    private val states = mutableListOf<Pair<PackageState, String?>>()
    /**
     * Of the listener's five arguments, only the state and its message are kept.
     */
    private val session = MiniAppSession(webView, HostApiBridge(app)) { state, message, _, _, _ -> states += state to message }

    /**
     * idleFor moves the looper clock forward and runs tasks due by then; the default of 0 runs
     * only tasks that are already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun message(json: String) {
        session.handleRawMessage(json)
        // Idling after each message lets replies that the session posts to the main thread reach
        // scripts before a case asserts.
        idle()
    }

    private fun startReady() {
        session.start()
        message("""{"type":"runtime.ready"}""")
    }

    private fun record(appId: String = "a", permissions: JSONArray? = null) = MiniAppPackageRecord(
        appId = appId, version = "1", name = appId, packageId = appId, sourceType = "module",
        moduleUrl = "https://example.invalid/$appId.js", permissions = permissions
    )

    private fun pageCalls() = scripts.mapNotNull { pageCall(it)?.first }

    private fun errorCodes() = scripts.mapNotNull { pageReply(it)?.getJSONObject("error")?.getString("code") }

    @Test
    fun callsWaitForRuntimeReadyAndThenGoInOrder() {
        session.start()
        session.navigateTo("home")
        session.openPackage(record(), null)
        session.navigateBack(2)
        idle()
        // Before runtime.ready, nothing is evaluated, even after the looper idles.
        assertEquals(emptyList<String>(), pageCalls())
        message("""{"type":"runtime.ready"}""")
        // After ready, the held calls come out in the order they were made.
        assertEquals(listOf("navigateTo", "openPackage", "navigateBack"), pageCalls())
        // This is the second reported state: openPackage queued the package while the runtime was
        // not ready.
        assertEquals(PackageState.QUEUED_PACKAGE, states[1].first)
    }

    @Test
    fun gatedApisNeedADeclaredPermissionUntilThePackageCloses() {
        startReady()
        session.openPackage(record(permissions = JSONArray().put("ac.readMemory")), null)
        message("""{"id":"1","name":"ac.writeMemory"}""")
        message("""{"id":"2","name":"ac.readMemory"}""")
        message("""{"type":"package.closed"}""")
        message("""{"id":"3","name":"ac.readMemory"}""")
        // writeMemory is not declared, so it is refused. readMemory is declared and gets past the
        // permission check, but the bridge has no implementation for it. Once package.closed
        // arrives, the declared permissions no longer count.
        assertEquals(listOf("PERMISSION_REQUIRED", "CAPABILITY_NOT_IMPLEMENTED", "PERMISSION_REQUIRED"), errorCodes())
    }

    @Test
    fun malformedMessagesAreInvalid() {
        startReady()
        message("not json")
        // The JSON is valid, but an empty id still makes the message invalid.
        message("""{"id":"","name":"ac.getStorage"}""")
        assertEquals(listOf("INVALID_MESSAGE", "INVALID_MESSAGE"), errorCodes())
    }

    @Test
    fun agentToolResultsAnswerTheirCallAndCloseCancelsTheRest() {
        startReady()
        val outcomes = mutableListOf<Result<Any?>>()
        session.invokeAgentTool(JSONObject().put("tool", "a")) { outcomes += it }
        session.invokeAgentTool(JSONObject().put("tool", "b")) { outcomes += it }
        idle()
        // The requestId is read from the first tool call's script, so only tool a's call is
        // answered.
        val requestId = Regex("\"requestId\":\"([^\"]+)\"").find(scripts.first())!!.groupValues[1]
        message("""{"type":"agent.tool_result","requestId":"$requestId","ok":false,"error":{"code":"TOOL_DENIED"}}""")
        session.close()
        // Outcomes arrive in order: a fails with the page's own error code, and b, still pending,
        // is failed by close.
        assertEquals(listOf("TOOL_DENIED", "AGENT_TOOL_CANCELLED"), outcomes.map { (it.exceptionOrNull() as CodedException).code })
    }

    @Test
    fun timeoutsFailUnlessAnotherPackageOpenedSince() {
        session.start()
        // No runtime.ready arrives within 10 seconds, which gives the first expected failure.
        idle(10_000)
        message("""{"type":"runtime.ready"}""")
        session.openPackage(record("a"), null)
        idle(10_000)
        session.openPackage(record("b"), null)
        message("""{"type":"package.loading","appId":"a","version":"1"}""")
        idle(10_000)
        // Three ten-second waits yield exactly two FAILED states, and the ready timeout comes
        // first.
        assertEquals(
            listOf("Runtime ready timeout", "Package open timeout"),
            states.filter { it.first == PackageState.FAILED }.map { it.second }
        )
    }

    @Test
    fun resourcesOutsideThePackageDirOrOfAnotherHostAreNotServed() {
        val dir = File(app.filesDir, "pkg").apply { mkdirs() }
        File(dir, "a.png").writeText("A")
        File(app.filesDir, "outside.png").writeText("O")
        val resources = JSONArray().put(JSONObject().put("path", "a.png")).put(JSONObject().put("path", "../outside.png"))
        startReady()
        // The resources list both a file in the package dir and a path that climbs out of it; the
        // authority is pkg.
        session.openPackage(record().copy(localPackageDir = dir.path, resourceAuthority = "pkg", resources = resources), null)
        // This needs the session to have installed a WebViewClient. The !! means a refused request
        // still gets a response, with an empty body.
        fun fetch(url: String) = webView.webViewClient.shouldInterceptRequest(webView, resourceRequest(url))!!.data.reader().readText()
        // The second request names a listed resource but resolves outside dir; the third uses an
        // authority other than pkg.
        assertEquals(listOf("A", "", ""), listOf("pkg/a.png", "pkg/../outside.png", "other/a.png").map { fetch("mini-resource://$it") })
    }
}
