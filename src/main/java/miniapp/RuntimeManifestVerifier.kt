/*
 * Checks the runtime files bundled in the app's assets against a JSON manifest and throws on the
 * first mismatch. verifyRuntime first requires fixed header values, then checks each entry in
 * "files" in order: path shape and hash format are validated before the asset is read, and then
 * its size and SHA-256 are compared. Failed require calls throw IllegalArgumentException, and
 * failed checkNotNull calls throw IllegalStateException.
 */
package miniapp

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

object RuntimeManifestVerifier {
    private val HASH_PATTERN = Regex("^[a-f0-9]{64}$")

    fun verifyRuntime(context: Context) {
        val manifest = JSONObject(
            context.assets.open("mini-container/runtime-manifest.json").use {
                String(it.readBytes(), Charsets.UTF_8)
            }
        )

        // optInt returns 0 for a missing key, so a manifest without formatVersion is rejected
        // here.
        require(manifest.optInt("formatVersion") == 1) { "Unsupported runtime manifest formatVersion." }
        require(manifest.optString("license") == "proprietary-runtime") { "Runtime manifest license must be proprietary-runtime." }
        require(manifest.optString("entry") == "index.html") { "Runtime entry must be index.html." }

        val files = checkNotNull(manifest.optJSONArray("files")) { "Runtime manifest files are required." }
        for (index in 0 until files.length()) {
            val entry = checkNotNull(files.optJSONObject(index)) { "Runtime manifest file entry must be an object." }
            val path = entry.optString("path")
            val expectedHash = entry.optString("sha256")

            require(isSafeRelativePath(path)) { "Invalid runtime file path: $path" }
            // Only lowercase hex is accepted, which is the form sha256Hex produces, so an
            // uppercase hash in the manifest fails.
            require(HASH_PATTERN.matches(expectedHash)) { "Invalid runtime file hash for $path." }

            val bytes = context.assets.open("mini-container/$path").use { it.readBytes() }
            // A missing "bytes" field defaults to -1 and skips the size check, while a value of
            // 1024 against a 1023-byte asset fails.
            val expectedBytes = entry.optLong("bytes", -1L)
            require(expectedBytes < 0L || expectedBytes == bytes.size.toLong()) { "Runtime file size mismatch: $path" }
            require(sha256Hex(bytes) == expectedHash) { "Runtime file hash mismatch: $path" }
        }
    }

    // Rejects blank and absolute paths, backslashes, empty segments and parent references.
    private fun isSafeRelativePath(path: String): Boolean {
        if (path.isBlank() || path.startsWith("/") || path.contains("\\")) return false
        // split keeps empty strings, so "a//b" or a trailing "/" gives a blank segment and is
        // rejected.
        return path.split("/").none { it == ".." || it.isBlank() }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
