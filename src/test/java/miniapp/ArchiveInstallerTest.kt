/*
 * Tests the archive path of ArchiveInstaller. Each case writes a zip package under the Robolectric
 * cache dir through demoPackage, changes one field of the package arguments, its manifest or its
 * files, and turns the arguments into a MiniAppPackageRecord with fromJson. It then either checks
 * the message that installArchive throws or reads fields of the record it returns.
 */
package miniapp

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ArchiveInstallerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = app.cacheDir

    /**
     * A new installer is built for each call, so no case depends on what an earlier install left
     * in the installer object.
     */
    private fun install(args: Map<String, Any?>) = ArchiveInstaller(app).installArchive(MiniAppPackageRecord.fromJson(args))

    /**
     * Gives null when the install succeeds, so a case that should throw but does not fails its
     * assertEquals against the expected message.
     */
    private fun failure(args: Map<String, Any?>) = runCatching { install(args) }.exceptionOrNull()?.message

    @Test
    fun archivesMustMatchTheirHashAndStayWithinTheLimits() {
        // The replaced integrityValue no longer matches the sha256 that demoPackage computed from
        // the zip's bytes.
        assertEquals("Archive hash verification failed.", failure(demoPackage(dir) + ("integrityValue" to "0".repeat(64))))
        // This is 5 * 1024 * 1024 + 1 = 5,242,881 bytes of zeros, which is not a zip at all. The
        // expected message shows that the size limit rejects the file before anything tries to
        // read it as an archive.
        val big = File(dir, "big.zip").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) }
        assertEquals("Archive size exceeds limit.", failure(demoPackage(dir) + ("moduleUrl" to "file://${big.path}")))
        // 0..128 gives 129 scripts, and demoPackage adds manifest.json, so the zip holds 130
        // entries.
        val many = demoPackage(dir, files = (0..128).associate { "f$it.js" to "" })
        assertEquals("Archive file count exceeds limit.", failure(many))
        // ZipOutputStream deflates by default, so 50 MiB + 1 spaces compress to a small zip that
        // passes the archive size check but not the extracted size check.
        val unpacksLarge = demoPackage(dir, files = mapOf("app-service.js" to "", "blank.txt" to " ".repeat(50 * 1024 * 1024 + 1)))
        assertEquals("Archive extracted size exceeds limit.", failure(unpacksLarge))
    }

    @Test
    fun entriesMayNotEscapeThePackageDir() {
        assertEquals("Archive entry escapes package directory.", failure(demoPackage(dir, files = mapOf("../evil.js" to ""))))
    }

    @Test
    fun theManifestMustMatchTheRecord() {
        val args = demoPackage(dir)
        // Each pair overrides one record field and leaves the rest of the valid demo package as it
        // is.
        val mismatches = listOf("appId" to "x", "version" to "9", "name" to "X", "entryModule" to "main.js", "exportName" to "other")
            .map { failure(args + it) }
        // A mismatch in entryModule is reported under the manifest's key, "entry".
        assertEquals(listOf("appId", "version", "name", "entry", "exportName").map { "Archive manifest $it mismatch." }, mismatches)
        assertEquals("Unsupported archive manifest formatVersion.", failure(demoPackage(dir, demoManifest().put("formatVersion", 2))))
        assertEquals("Archive manifest permissions must be an array.", failure(demoPackage(dir, demoManifest().put("permissions", "all"))))
        // The manifest still names app-service.js as its entry, but the zip holds only other.js.
        assertEquals("Archive entry file not found: app-service.js", failure(demoPackage(dir, files = mapOf("other.js" to ""))))
    }

    @Test
    fun resourcesAndSubpackagesAreCheckedAndListed() {
        val manifest = demoManifest()
            .put("resources", JSONArray().put(JSONObject().put("path", "/img/a.png")))
            .put("subpackages", JSONArray().put(JSONObject().put("root", "sub").put("entry", "sub/index.js").put("pages", JSONArray().put("p/one"))))
        val files = mapOf("app-service.js" to "x", "img/a.png" to "A", "sub/index.js" to "S")
        val record = install(demoPackage(dir, manifest, files))
        // The leading slash of /img/a.png is dropped and a mimeType is added. Android's org.json
        // escapes every slash as \/.
        assertEquals("""[{"path":"img\/a.png","mimeType":"image\/png"}]""", record.resources.toString())
        val subpackage = record.subpackages!!.getJSONObject(0)
        // The subpackage takes its name from root and gets the default exportName. Its entry
        // file's bytes come back as Base64, decoded here with flag 0, which is DEFAULT.
        assertEquals(listOf("sub", "default", "S"), listOf(subpackage["name"], subpackage["exportName"], String(Base64.decode(subpackage.getString("moduleSourceBase64"), 0))))
        // The authority is formed as appId-version, and the base URL puts that authority under the
        // mini-resource scheme.
        assertEquals("demo-1.0.0" to "mini-resource://demo-1.0.0/", record.resourceAuthority to record.resourceBaseUrl)

        // This reuses the files map from the successful install, so only img/a.png exists.
        fun withResource(path: String) = failure(demoPackage(dir, demoManifest().put("resources", JSONArray().put(JSONObject().put("path", path))), files))
        assertEquals("Archive resource file not found: img/b.png", withResource("img/b.png"))
        assertEquals("Invalid archive resource path: ../a.png", withResource("../a.png"))
        // This edits the manifest object that was already installed above; the next install writes
        // it out again with no pages.
        manifest.getJSONArray("subpackages").getJSONObject(0).put("pages", JSONArray())
        assertEquals("Archive subpackage pages must not be empty.", failure(demoPackage(dir, manifest, files)))
    }

    @Test
    fun recordsOfAnotherSourceTypePassThrough() {
        val record = MiniAppPackageRecord.fromJson(demoPackage(dir) + ("sourceType" to "module"))
        // A sourceType of module makes installArchive return the very same instance, so no zip is
        // read.
        assertSame(record, ArchiveInstaller(app).installArchive(record))
    }
}
