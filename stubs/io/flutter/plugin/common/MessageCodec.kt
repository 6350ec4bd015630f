// Stand-in for Flutter's message codecs (not served here): the stand-in engine passes values as
// they are, so the codecs only name the format that a platform view's creation arguments use.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
