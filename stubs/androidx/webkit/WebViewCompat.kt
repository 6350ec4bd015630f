// Small working replacement for androidx.webkit's web message API (not served here). The page
// gets an object named jsObjectName whose postMessage(String) hands each message to the listener
// on the main thread, with the origin of the page that the WebView shows, when that origin is one
// of allowedOriginRules. The object is seen by the page's main frame, so isMainFrame is true.
package androidx.webkit

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"

    fun isFeatureSupported(feature: String): Boolean = feature == WEB_MESSAGE_LISTENER
}

class WebMessageCompat(val data: String?)

abstract class JavaScriptReplyProxy

object WebViewCompat {
    interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy
        )
    }

    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener
    ) {
        webView.addJavascriptInterface(MessagePort(webView, allowedOriginRules, listener), jsObjectName)
    }

    private class MessagePort(
        private val webView: WebView,
        private val allowedOriginRules: Set<String>,
        private val listener: WebMessageListener
    ) : JavaScriptReplyProxy() {
        private val mainHandler = Handler(Looper.getMainLooper())

        // The WebView calls this on its own thread; the WebView is read on the main thread.
        @JavascriptInterface
        fun postMessage(message: String) {
            mainHandler.post {
                val page = webView.url?.let(Uri::parse) ?: return@post
                val origin = Uri.parse("${page.scheme}://${page.authority}")
                if (origin.toString() in allowedOriginRules) {
                    listener.onPostMessage(webView, WebMessageCompat(message), origin, true, this)
                }
            }
        }
    }
}
