// Small working replacement for androidx.webkit's WebViewAssetLoader (not served here): serves
// https://appassets.androidplatform.net/<prefix><path> through the handler registered for the
// prefix and answers null for anything else.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.URLConnection

class WebViewAssetLoader private constructor(private val handlers: List<Pair<String, PathHandler>>) {
    interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    /** Opens the path from the app's assets; a missing asset gets a response with no body. */
    class AssetsPathHandler(private val context: Context) : PathHandler {
        override fun handle(path: String): WebResourceResponse = try {
            WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, context.assets.open(path))
        } catch (error: IOException) {
            WebResourceResponse(null, null, null)
        }
    }

    class Builder {
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun addPathHandler(path: String, handler: PathHandler): Builder = apply { handlers.add(path to handler) }

        fun build() = WebViewAssetLoader(handlers.toList())
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.authority != DEFAULT_DOMAIN) return null
        val path = url.path ?: return null
        val (prefix, handler) = handlers.firstOrNull { path.startsWith(it.first) } ?: return null
        return handler.handle(path.removePrefix(prefix))
    }

    companion object {
        const val DEFAULT_DOMAIN = "appassets.androidplatform.net"
    }
}
