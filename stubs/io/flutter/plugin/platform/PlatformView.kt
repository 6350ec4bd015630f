// Stand-in for Flutter's platform view API (not served here): what NorroLorViewFactory and
// MiniAppPlatformView override. Whoever plays the engine implements PlatformViewRegistry.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()

    fun onFlutterViewAttached(flutterView: View) {}

    fun onFlutterViewDetached() {}

    fun onInputConnectionLocked() {}

    fun onInputConnectionUnlocked() {}
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
