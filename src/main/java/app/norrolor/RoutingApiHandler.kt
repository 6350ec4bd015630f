package app.norrolor

import miniapp.ApiHandler
import miniapp.MiniAppSession
import org.json.JSONObject

// Sends host APIs to the plugin and every other API to the fallback handler.
internal class RoutingApiHandler(
    private val plugin: NorroLorPlugin,
    private val fallback: ApiHandler,
) : ApiHandler {
    /**
     * The callback is passed through unchanged to whichever side takes the call, and this class
     * never calls it itself.
     */
    override fun invokeApi(apiName: String, params: JSONObject, context: JSONObject, callback: (Result<Any?>) -> Unit) {
        if (MiniAppSession.isHostApi(apiName)) {
            plugin.callHostApi(apiName, params, context, callback)
        } else {
            fallback.invokeApi(apiName, params, context, callback)
        }
    }
}
