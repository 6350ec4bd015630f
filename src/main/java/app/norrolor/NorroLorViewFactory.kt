/*
 * Creates one MiniAppPlatformView for each platform view Flutter requests under the registered
 * type, passing it the view id and the shared plugin so the view can reach the plugin's channel
 * and sessions.
 */
package app.norrolor

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class NorroLorViewFactory(
    private val context: Context,
    private val plugin: NorroLorPlugin
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return MiniAppPlatformView(context, viewId, plugin)
    }
}
