/*
 * Tests rules kept by three components. Runtime file checks run against assets swapped in through
 * withAssets. HostApiBridge results are collected through invokeApi's callback. Cache pruning is
 * tested on packages that ArchiveInstaller installed for real into the application's storage.
 */
package miniapp

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** RuntimeManifestVerifier, HostApiBridge and PackageCache. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runtimeFilesMustMatchTheirManifest() {
        fun verify(path: String, bytes: Int, text: String = "<html>") = runCatching {
            // The entry always claims the hash of "<html>", which is 6 bytes, while text sets what
            // the asset really holds.
            val entry = JSONObject().put("path", path).put("sha256", sha256("<html>".toByteArray())).put("bytes", bytes)
            val manifest = JSONObject().put("formatVersion", 1).put("license", "proprietary-runtime").put("entry", "index.html")
                .put("files", JSONArray().put(entry))
            val assets = mapOf("mini-container/index.html" to text, "mini-container/runtime-manifest.json" to manifest.toString())
            RuntimeManifestVerifier.verifyRuntime(withAssets(app, assets))
        }.exceptionOrNull()?.message
        assertNull(verify("index.html", 6))
        // "<html!" has the same 6 bytes of length but different content, so only the hash check
        // can catch it.
        assertEquals("Runtime file hash mismatch: index.html", verify("index.html", 6, "<html!"))
        assertEquals("Invalid runtime file path: ../index.html", verify("../index.html", 6))
        // The content is right, but the entry declares 7 bytes against the 6 actually stored.
        assertEquals("Runtime file size mismatch: index.html", verify("index.html", 7))
    }

    @Test
    fun hostApiBridgeKeepsStoredValuesAndCodesItsErrors() {
        val bridge = HostApiBridge(app)
        fun invoke(name: String, params: String = "{}"): Result<Any?> {
            var result: Result<Any?>? = null
            bridge.invokeApi(name, JSONObject(params), JSONObject()) { result = it }
            // The !! requires invokeApi to call back before it returns, as every call in this test
            // does.
            return result!!
        }
        invoke("ac.setStorage", """{"key":"k","value":{"a":[1,true]}}""")
        // A nested object with an array comes back with the same JSON text.
        assertEquals("""{"a":[1,true]}""", invoke("ac.getStorage", """{"key":"k"}""").getOrNull().toString())
        fun error(name: String, params: String = "{}") = (invoke(name, params).exceptionOrNull() as CodedException).let { it.code to it.message }
        // A key of only whitespace counts as invalid.
        assertEquals("INVALID_PARAMS", error("ac.setStorage", """{"key":" "}""").first)
        assertEquals("NOT_FOUND", error("ac.nothing").first)
        // An API name the bridge does not know gives NOT_FOUND, while ac.drawCanvas is known but
        // maps to a canvas capability that is missing.
        assertEquals(
            "CAPABILITY_NOT_IMPLEMENTED" to "Host capability \"canvas\" is not implemented for API \"ac.drawCanvas\".",
            error("ac.drawCanvas")
        )
    }

    @Test
    fun pruneKeepsTheLatestOpenedPackagesOfEachApp() {
        val cache = PackageCache(app)
        // Four packages are installed, a@2, a@1, b@1 and b@2, and only the version 1 packages are
        // marked opened.
        listOf("a" to "2", "a" to "1", "b" to "1", "b" to "2").forEach { (appId, version) ->
            val args = demoPackage(app.cacheDir, demoManifest().put("appId", appId).put("version", version))
            val record = ArchiveInstaller(app).installArchive(MiniAppPackageRecord.fromJson(args))
            if (version == "1") cache.markOpened(record)
        }
        // With 1 kept per app, pruning removes the unopened version 2 of each app, even though it
        // is the higher version.
        val removed = cache.prune(null, 1)
        assertEquals(listOf("a" to "2", "b" to "2"), removed.map { it["appId"] to it["version"] })
        // Each removed entry reports a byte size, and an installed package's size is above zero.
        assertTrue(removed.all { (it["size"] as Long) > 0 })
        assertEquals(listOf("a@1", "b@1"), cache.inspect().map { it["packageId"] })
    }
}
