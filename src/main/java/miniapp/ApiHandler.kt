package miniapp

import org.json.JSONObject

/**
 * Answers one API call from a mini app page. The result is any JSON value; a failure carrying a
 * CodedException keeps its code in the page's reply.
 */
interface ApiHandler {
    fun invokeApi(apiName: String, params: JSONObject, context: JSONObject, callback: (Result<Any?>) -> Unit)
}
