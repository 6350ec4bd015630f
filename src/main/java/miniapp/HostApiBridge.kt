/*
 * Answers named "ac." API calls from a mini-app container by dispatching on the name in invokeApi,
 * running the matching helper inside runCatching and passing the success value or thrown exception
 * to the callback. Storage calls keep each value in a private SharedPreferences file, wrapped in a
 * one-field JSON object. Device calls read Build and the display metrics, and toasts are posted to
 * the main looper. Several names return fixed JSON answers without touching the device, a listed
 * set fails with CAPABILITY_NOT_IMPLEMENTED, and any other name fails with NOT_FOUND.
 */
package miniapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject

class HostApiBridge(context: Context) : ApiHandler {
    private val appContext = context.applicationContext
    /**
     * Keys are stored exactly as given, with no prefix, so every caller of this bridge shares one
     * key space in this file.
     */
    private val storage = appContext.getSharedPreferences("mini_container_storage", Context.MODE_PRIVATE)
    /**
     * Bound to the main looper so a toast can be requested from whatever thread calls invokeApi.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun invokeApi(
        apiName: String,
        params: JSONObject,
        context: JSONObject,
        callback: (Result<Any?>) -> Unit,
    ) {
        // Any exception from a branch becomes Result.failure, whether it is a CodedException from
        // requireKey or notImplemented or a JSONException from parsing. The context argument is
        // never read.
        val result = runCatching {
            // Some branches answer with fixed values. showModal always reports confirm, and
            // showActionSheet picks index 0 when itemList has at least one entry; for example,
            // three items give tapIndex 0, while a missing or empty list gives -1.
            when (apiName) {
                "ac.getSystemInfo", "ac.getDeviceInfo" -> getSystemInfo()
                "ac.getWindowInfo" -> getWindowInfo()
                "ac.getNetworkType" -> getNetworkType()
                "ac.setStorage" -> setStorage(params)
                "ac.getStorage" -> getStorage(params)
                "ac.removeStorage" -> removeStorage(params)
                "ac.clearStorage" -> clearStorage()
                "ac.showToast" -> showToast(params)
                "ac.showLoading" -> JSONObject().put("title", params.optString("title")).put("loading", true)
                "ac.hideLoading", "ac.hideToast" -> true
                "ac.setNavigationBarTitle", "ac.setNavigationBarColor" -> true
                "ac.showModal" -> JSONObject().put("confirm", true).put("cancel", false)
                "ac.showActionSheet" -> JSONObject().put("tapIndex", if ((params.optJSONArray("itemList")?.length() ?: 0) > 0) 0 else -1)
                "ac.getSetting", "ac.openSetting" -> JSONObject().put("authSetting", JSONObject())
                "ac.authorize" -> JSONObject().put("permission", params.optString("permission")).put("granted", false)
                "ac.onNetworkStatusChange" -> JSONObject().put("registered", true).put("networkType", "unknown").put("isConnected", false)
                "ac.offNetworkStatusChange" -> JSONObject().put("registered", false)
                "ac.request", "ac.downloadFile", "ac.uploadFile", "ac.connectSocket",
                "ac.getLocation", "ac.openLocation", "ac.chooseLocation", "ac.startLocationUpdate", "ac.stopLocationUpdate",
                "ac.chooseMedia", "ac.previewImage", "ac.previewMedia", "ac.getMediaInfo", "ac.playMedia", "ac.pauseMedia", "ac.seekMedia",
                "ac.startCameraPreview", "ac.stopCameraPreview", "ac.captureCamera",
                "ac.drawCanvas", "ac.canvasToTempFilePath", "ac.measureCanvasText", "ac.clearCanvas",
                "ac.setClipboardData", "ac.getClipboardData",
                "ac.shareAppMessage", "ac.showShareMenu", "ac.hideShareMenu",
                "ac.scanCode", "ac.saveImageToPhotosAlbum", "ac.saveVideoToPhotosAlbum",
                "ac.openDocument", "ac.saveFile", "ac.getSavedFileList", "ac.getFileInfo", "ac.removeSavedFile", "ac.readFile", "ac.writeFile",
                "ac.requestStream", "ac.openChat", "ac.sendChat", "ac.getAppContext", "ac.readMemory", "ac.writeMemory", "ac.openExternal", "ac.includeMapPoints", "ac.moveMapToLocation", "ac.getMapCenterLocation" -> notImplemented(apiName, categoryOf(apiName))
                else -> throw CodedException("NOT_FOUND", "Native API is not registered: $apiName")
            }
        }
        // The callback runs exactly once, on the calling thread, before invokeApi returns.
        callback.invoke(result)
    }

    // Maps an API name to the host capability it needs, used in the not-implemented error.
    private fun categoryOf(apiName: String): String =
        when {
            // Exact-name lists are checked before the substring tests below. For example,
            // "ac.previewMedia" matches the media list here, "ac.playMedia" reaches the "Media"
            // test, and "ac.includeMapPoints" ends at "map".
            apiName in listOf("ac.request", "ac.uploadFile", "ac.downloadFile") -> "network"
            apiName in listOf("ac.chooseMedia", "ac.previewImage", "ac.previewMedia", "ac.saveImageToPhotosAlbum", "ac.saveVideoToPhotosAlbum") -> "media"
            apiName in listOf("ac.getLocation", "ac.chooseLocation", "ac.startLocationUpdate", "ac.stopLocationUpdate") -> "location"
            apiName in listOf("ac.setClipboardData", "ac.getClipboardData") -> "clipboard"
            apiName in listOf("ac.shareAppMessage", "ac.showShareMenu", "ac.hideShareMenu") -> "share"
            apiName == "ac.scanCode" -> "scan"
            apiName == "ac.connectSocket" -> "socket"
            apiName == "ac.requestStream" -> "stream"
            apiName == "ac.openExternal" -> "navigation"
            apiName in listOf("ac.saveFile", "ac.getFileInfo", "ac.getSavedFileList", "ac.removeSavedFile", "ac.readFile", "ac.writeFile", "ac.openDocument") -> "file"
            apiName in listOf("ac.getAppContext", "ac.openChat", "ac.sendChat", "ac.readMemory", "ac.writeMemory") -> "appschat"
            apiName.contains("Canvas") -> "canvas"
            apiName.contains("Media") -> "media"
            apiName.contains("Camera") -> "camera"
            apiName.contains("Map") || apiName == "ac.openLocation" -> "map"
            else -> "host"
        }

    /**
     * Declared as returning Nothing so it can serve as a branch value inside the when.
     */
    private fun notImplemented(apiName: String, category: String): Nothing =
        throw CodedException("CAPABILITY_NOT_IMPLEMENTED", "Host capability \"$category\" is not implemented for API \"$apiName\".")

    private fun getSystemInfo(): JSONObject = JSONObject()
        .put("platform", "android")
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)

    private fun getWindowInfo(): JSONObject {
        // The width and height are physical pixels, and pixelRatio is the density scale factor,
        // with 1.0 meaning 160 dpi.
        val metrics = appContext.resources.displayMetrics
        return JSONObject()
            .put("windowWidth", metrics.widthPixels)
            .put("windowHeight", metrics.heightPixels)
            .put("pixelRatio", metrics.density)
    }

    /**
     * Always reports an unknown, disconnected network; nothing is queried.
     */
    private fun getNetworkType(): JSONObject = JSONObject()
        .put("networkType", "unknown")
        .put("isConnected", false)

    private fun setStorage(params: JSONObject): Boolean {
        val key = requireKey(params)
        // A missing "value" is stored as JSON null. The wrapper lets numbers, strings, objects and
        // null share one string preference, so 42 is saved as {"value":42}.
        val value = if (params.has("value")) params.opt("value") else JSONObject.NULL
        // apply() writes to disk in the background, but the new value is visible to getStorage at
        // once.
        storage.edit().putString(key, JSONObject().put("value", value).toString()).apply()
        return true
    }

    private fun getStorage(params: JSONObject): Any? {
        val key = requireKey(params)
        // A missing key gives Kotlin null, while a key stored with null gives JSONObject.NULL, so
        // callers can tell the two apart.
        val wrapped = storage.getString(key, null) ?: return null
        return JSONObject(wrapped).opt("value")
    }

    private fun removeStorage(params: JSONObject): Boolean {
        val key = requireKey(params)
        // Removing an absent key still succeeds with true.
        storage.edit().remove(key).apply()
        return true
    }

    private fun clearStorage(): Boolean {
        // Clears every key in the shared file, not only those of one caller.
        storage.edit().clear().apply()
        return true
    }

    private fun requireKey(params: JSONObject): String {
        // optString yields "" for a missing key and a string form for other types, so a numeric
        // key 5 becomes "5". Blank keys such as "  " are rejected.
        val key = params.optString("key")
        if (key.isBlank()) {
            throw CodedException("INVALID_PARAMS", "key is required")
        }
        return key
    }

    private fun showToast(params: JSONObject): Boolean {
        // A missing title shows an empty toast.
        val title = params.optString("title", "")
        mainHandler.post {
            Toast.makeText(appContext, title, Toast.LENGTH_SHORT).show()
        }
        // Returns true as soon as the toast is queued, before it appears.
        return true
    }
}
