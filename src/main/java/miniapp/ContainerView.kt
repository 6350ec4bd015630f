/*
 * Declares what a view hosting one mini app session must offer: state reports, opening and closing
 * packages and components, navigation, theme updates, cache clearing, and agent tool calls whose
 * result arrives later through a callback.
 */
package miniapp

import org.json.JSONObject

/**
 * One view that hosts a mini app session, as SessionManager and the plugin drive it.
 */
interface ContainerView {
    fun onStateChanged(state: String)
    fun currentAppId(): String?
    fun openPackage(record: MiniAppPackageRecord, entryUrl: String?)
    fun openComponent(record: MiniAppPackageRecord, payload: JSONObject)
    fun closePackage()
    fun clearCache()
    fun destroySession()
    fun navigateTo(url: String)
    fun redirectTo(url: String)
    fun navigateBack(delta: Int)
    fun pauseComponent(payload: JSONObject)
    fun resumeComponent(payload: JSONObject)
    fun destroyComponent(payload: JSONObject)
    fun updateComponentProps(payload: JSONObject)
    fun updateTheme(theme: JSONObject)
    fun invokeAgentTool(payload: JSONObject, callback: (Result<Any?>) -> Unit)
}
