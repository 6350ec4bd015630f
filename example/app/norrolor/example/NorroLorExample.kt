/*
 * Runs a JSON script line by line against NorroLorPlugin attached to an ExampleEngine, and prints
 * what comes back. Each line becomes one step, run inside engine.settle so the main looper and any
 * threads the step starts finish before the next line is read. The engine's callbacks print
 * Dart-bound calls and page scripts, and also record each view's invokeAgentTool requestId, which
 * a later "page" step can reuse.
 */
package app.norrolor.example

import app.norrolor.JsonUtils
import app.norrolor.NorroLorPlugin
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * The start: a Flutter app and engine around NorroLorPlugin on Robolectric, driven by the script
 * given as -Dscript=<file>, one JSON object a line (see README). Prints every reply, every call
 * the plug-in makes to Dart, and every script a session runs in its page, as they happen.
 */
@RunWith(RobolectricTestRunner::class)
class NorroLorExample {
    /**
     * Latest agent tool requestId seen in each view's page scripts, keyed by view id; a newer call
     * overwrites the older one.
     */
    private val agentRequestIds = mutableMapOf<Int, String>()

    @Test
    fun run() {
        val script = File(checkNotNull(System.getProperty("script")) { "Pass -Dscript=<file>." })
        val engine = ExampleEngine(
            RuntimeEnvironment.getApplication(),
            { call -> println("dart <- ${call.method} ${show(call.arguments)}") },
            { viewId, pageScript ->
                println("page $viewId runs: ${pageScript.replace(Regex("\\s+"), " ")}")
                // Only scripts that call invokeAgentTool match; any other script leaves the map as
                // it was.
                Regex("method: \"invokeAgentTool\".*\"requestId\":\"([^\"]+)\"").find(pageScript)?.let {
                    agentRequestIds[viewId] = it.groupValues[1]
                }
            }
        )
        val plugin = NorroLorPlugin()
        plugin.onAttachedToEngine(engine.binding)
        for (line in script.readLines().filter { it.isNotBlank() }) {
            val step = JSONObject(line)
            engine.settle {
                // Keys are checked in this order, so a line holding both "create" and "call" only
                // creates the view.
                when {
                    step.has("create") -> engine.create(step.getInt("create"))
                    step.has("call") -> {
                        val method = step.getString("call")
                        // Missing arguments become an empty object, and normalize turns the JSON
                        // into channel values before the handler sees them.
                        if (!engine.call(method, JsonUtils.normalize(step.optJSONObject("arguments") ?: JSONObject()), printer(method))) {
                            println("no handler for $method")
                        }
                    }
                    step.has("page") -> {
                        // optInt gives 0 when "view" is absent, so a page step without it posts to
                        // view 0.
                        val viewId = step.optInt("view")
                        val message = step.getJSONObject("page")
                        // The page answers an agent tool call with the requestId that the call gave it.
                        if (message.optString("type") == "agent.tool_result" && !message.has("requestId")) {
                            // If no invokeAgentTool script was seen for this view, the map gives
                            // null, and JSONObject.put with null drops the key instead of adding
                            // it.
                            message.put("requestId", agentRequestIds[viewId])
                        }
                        engine.postFromPage(viewId, message.toString())
                    }
                    step.has("hostReply") -> step.getJSONObject("hostReply").let { replies ->
                        replies.keys().forEach { engine.hostReplies[it] = JsonUtils.normalize(replies.get(it)) }
                    }
                    // Only moves the clock; the settle around it then runs whatever became due,
                    // such as timeouts.
                    step.has("wait") -> ShadowSystemClock.advanceBy(Duration.ofMillis(step.getLong("wait")))
                    step.has("dispose") -> engine.dispose(step.getInt("dispose"))
                    step.has("detach") -> plugin.onDetachedFromEngine(engine.binding)
                    else -> println("unknown step: $line")
                }
            }
        }
    }

    private fun printer(method: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("reply $method: success ${show(result)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("reply $method: error $errorCode $errorMessage")

        override fun notImplemented() = println("reply $method: notImplemented")
    }

    /**
     * JSONObject.wrap turns maps and lists into JSON, so each value prints on one line.
     */
    private fun show(value: Any?): String = JSONObject.wrap(value).toString()
}
