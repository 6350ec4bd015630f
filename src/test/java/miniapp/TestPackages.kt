package miniapp

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceRequest
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun demoManifest(): JSONObject = JSONObject(
    """{"formatVersion":1,"appId":"demo","version":"1.0.0","name":"Demo","entry":"app-service.js","exportName":"default","permissions":["ac.getAppContext"]}"""
)

fun writeZip(file: File, entries: Map<String, String>): File {
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, text) ->
            out.putNextEntry(ZipEntry(name))
            out.write(text.toByteArray())
        }
    }
    return file
}

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A package archive under dir and the openPackage arguments that name it. */
fun demoPackage(
    dir: File,
    manifest: JSONObject = demoManifest(),
    files: Map<String, String> = mapOf("app-service.js" to "export default {};"),
): MutableMap<String, Any?> {
    val zip = writeZip(File(dir, "demo-${System.nanoTime()}.zip"), files + ("manifest.json" to manifest.toString()))
    return mutableMapOf(
        "appId" to manifest.optString("appId"), "version" to manifest.optString("version"), "name" to "Demo",
        "packageId" to "${manifest.optString("appId")}@${manifest.optString("version")}", "sourceType" to "archive",
        "moduleUrl" to "file://${zip.absolutePath}", "integrityValue" to sha256(zip.readBytes()), "entryModule" to "app-service.js",
    )
}

/** The application, with its assets replaced by the files given (paths under assets/). */
fun withAssets(app: Context, files: Map<String, String>): Context {
    val apk = writeZip(File(app.cacheDir, "assets-${System.nanoTime()}.apk"), files.mapKeys { "assets/${it.key}" })
    val assets = AssetManager().apply { addAssetPath(apk.path) }
    return object : ContextWrapper(app) {
        override fun getAssets() = assets

        override fun getApplicationContext() = this
    }
}

/** A GET of url, as the WebView hands it to its client. */
fun resourceRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A call that a session made in its page's script, as (method, payload). */
fun pageCall(script: String) =
    Regex("method: \"(\\w+)\", payload: (.*) };").find(script)?.let { it.groupValues[1] to JSONObject(it.groupValues[2]) }

/** A reply that a session delivered to its page's script. */
fun pageReply(script: String) = if ("receive(" in script) JSONObject(script.substringAfter("receive(").removeSuffix(")")) else null
