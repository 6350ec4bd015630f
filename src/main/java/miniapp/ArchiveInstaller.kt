package miniapp

import android.content.Context
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

class ArchiveInstaller(private val context: Context) {
    /**
     * Holds one subdirectory per package, named by toFileSafeName, and that subdirectory is wiped
     * and rebuilt on every install of the same package id.
     */
    private val packagesDir = File(context.filesDir, "mini_container/packages")
    private val archiveTmpDir = File(context.cacheDir, "mini_container/archive_tmp")

    /**
     * Records whose sourceType is not "archive" come back unchanged. The hash is checked before
     * the old package directory is deleted, so an archive that fails verification leaves an
     * existing install on disk.
     */
    fun installArchive(record: MiniAppPackageRecord): MiniAppPackageRecord {
        if (record.sourceType != "archive") return record

        val resolvedArchive = fetchArchiveFile(record)
        val verifiedHash = sha256Hex(resolvedArchive)
        require(verifiedHash == record.integrityValue) { "Archive hash verification failed." }

        // toFileSafeName turns every character outside letters, digits, underscore, dot and dash
        // into an underscore, so "com.example/app" becomes the directory "com.example_app".
        val packageDir = File(packagesDir, toFileSafeName(record.packageId))
        if (packageDir.exists()) {
            packageDir.deleteRecursively()
        }
        packageDir.mkdirs()

        extractZip(resolvedArchive, packageDir)

        val manifestFile = File(packageDir, "manifest.json")
        require(manifestFile.isFile) { "Archive manifest.json is required." }

        val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
        validateManifest(record, manifest)
        val entry = manifest.optString("entry").ifBlank { record.entryModule ?: "app-service.js" }
        val appServiceFile = File(packageDir, entry)
        require(appServiceFile.isFile) { "Archive entry file not found: $entry" }

        // For example, "Com.Example_App" becomes "com.example-app", and an id made only of
        // underscores collapses to "" and falls back to "package".
        val resourceAuthority = sanitizePackageId(record.packageId)
        val installPermissions = manifest.optJSONArray("permissions") ?: JSONArray()
        val resources = buildResources(packageDir, manifest.optJSONArray("resources") ?: JSONArray())
        val subpackages = buildSubpackages(packageDir, manifest.optJSONArray("subpackages") ?: JSONArray())

        return record.copy(
            moduleUrl = Uri.fromFile(appServiceFile).toString(),
            exportName = manifest.optString("exportName").ifBlank { record.exportName },
            sourceType = "archive",
            entryModule = entry,
            originalModuleUrl = record.originalModuleUrl ?: record.moduleUrl,
            localPackageDir = packageDir.absolutePath,
            moduleSourceBase64 = Base64.encodeToString(appServiceFile.readBytes(), Base64.NO_WRAP),
            resourceBaseUrl = "mini-resource://$resourceAuthority/",
            resourceAuthority = resourceAuthority,
            permissions = installPermissions,
            resources = resources,
            subpackages = subpackages,
        )
    }

    /**
     * The temp zip is named per package id, so a new fetch for the same id overwrites the previous
     * download.
     */
    private fun fetchArchiveFile(record: MiniAppPackageRecord): File {
        archiveTmpDir.mkdirs()
        val tempFile = File(archiveTmpDir, "${toFileSafeName(record.packageId)}.zip")
        if (tempFile.exists()) tempFile.delete()

        when {
            record.moduleUrl.startsWith("asset://") -> {
                val assetPath = record.moduleUrl.removePrefix("asset://")
                context.assets.open(assetPath).use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }
            }
            record.moduleUrl.startsWith("https://") -> {
                val url = URL(record.moduleUrl)
                url.openStream().use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }
            }
            record.moduleUrl.startsWith("file://") -> {
                val sourcePath = File(URL(record.moduleUrl).toURI())
                FileInputStream(sourcePath).use { input ->
                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }
            }
            else -> throw IllegalArgumentException("Archive moduleUrl must use asset://, file://, or https://.")
        }

        // The size is checked only after the whole copy is written. An empty file fails, and so
        // does anything above 5,242,880 bytes.
        val size = tempFile.length()
        require(size in 1..MAX_ARCHIVE_BYTES) { "Archive size exceeds limit." }
        return tempFile
    }

    private fun extractZip(archive: File, packageDir: File) {
        var fileCount = 0
        var extractedBytes = 0L
        // The trailing separator stops a sibling directory from passing the prefix test. Without
        // it, "packages/app2/x" would start with "packages/app".
        val canonicalBase = packageDir.canonicalPath + File.separator
        ZipInputStream(FileInputStream(archive)).use { zipInput ->
            var entry = zipInput.nextEntry
            while (entry != null) {
                // Directory entries count toward the limit as well as file entries.
                fileCount += 1
                require(fileCount <= MAX_ARCHIVE_FILES) { "Archive file count exceeds limit." }
                val target = File(packageDir, entry.name)
                val canonicalTarget = target.canonicalPath
                // Reject entries that would be written outside the package directory.
                require(canonicalTarget.startsWith(canonicalBase)) { "Archive entry escapes package directory." }

                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // Reading stops at the end of the current entry, not the end of the archive. The
                    // unpacked bytes of all entries together may not pass MAX_EXTRACTED_BYTES.
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val count = zipInput.read(buffer)
                            if (count <= 0) break
                            extractedBytes += count
                            require(extractedBytes <= MAX_EXTRACTED_BYTES) { "Archive extracted size exceeds limit." }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // closeEntry skips any unread remainder of the entry so that nextEntry starts at
                // the following header.
                zipInput.closeEntry()
                entry = zipInput.nextEntry
            }
        }
    }

    /**
     * Each check compares the manifest with the record. A missing formatVersion reads as 0 and is
     * rejected. Permissions must be present as a JSON array, so a JSON null or an object fails.
     */
    private fun validateManifest(record: MiniAppPackageRecord, manifest: JSONObject) {
        require(manifest.optInt("formatVersion", 0) == 1) { "Unsupported archive manifest formatVersion." }
        require(manifest.optString("appId") == record.appId) { "Archive manifest appId mismatch." }
        require(manifest.optString("version") == record.version) { "Archive manifest version mismatch." }
        require(manifest.optString("name") == record.name) { "Archive manifest name mismatch." }
        val entry = manifest.optString("entry")
        val expectedEntry = record.entryModule ?: "app-service.js"
        // The manifest entry must equal the record's entryModule exactly, or "app-service.js" when
        // the record has none.
        require(entry.isNotBlank() && entry == expectedEntry) { "Archive manifest entry mismatch." }
        require(manifest.optString("exportName") == record.exportName) { "Archive manifest exportName mismatch." }
        require(manifest.has("permissions") && manifest.get("permissions") is JSONArray) {
            "Archive manifest permissions must be an array."
        }
    }

    /**
     * Each listed path must name a regular file whose canonical path, with symlinks resolved, lies
     * inside packageDir. When the manifest gives no mimeType, one is derived from the file
     * extension.
     */
    private fun buildResources(packageDir: File, resources: JSONArray): JSONArray {
        val out = JSONArray()
        for (index in 0 until resources.length()) {
            val item = resources.optJSONObject(index)
                ?: throw IllegalArgumentException("Archive resource must be an object.")
            val normalizedPath = normalizeRelativePath(item.optString("path"), "resource path")
            val resourceFile = File(packageDir, normalizedPath)
            require(resourceFile.isFile && resourceFile.canonicalPath.startsWith(packageDir.canonicalPath + File.separator)) {
                "Archive resource file not found: $normalizedPath"
            }
            out.put(
                JSONObject()
                    .put("path", normalizedPath)
                    .put("mimeType", item.optString("mimeType").ifBlank { mimeTypeFor(normalizedPath) }),
            )
        }
        return out
    }

    /**
     * The name defaults to root, and exportName defaults to "default". The entry file's bytes are
     * inlined as Base64. Page paths are only normalized and are not checked against the disk.
     */
    private fun buildSubpackages(packageDir: File, subpackages: JSONArray): JSONArray {
        val out = JSONArray()
        for (index in 0 until subpackages.length()) {
            val item = subpackages.optJSONObject(index)
                ?: throw IllegalArgumentException("Archive subpackage must be an object.")
            val root = normalizeRelativePath(item.optString("root"), "subpackage root")
            val entry = normalizeRelativePath(item.optString("entry"), "subpackage entry")
            val pages = item.optJSONArray("pages")
                ?: throw IllegalArgumentException("Archive subpackage pages must be an array.")
            require(pages.length() > 0) { "Archive subpackage pages must not be empty." }
            val entryFile = File(packageDir, entry)
            require(entryFile.isFile && entryFile.canonicalPath.startsWith(packageDir.canonicalPath + File.separator)) {
                "Archive subpackage entry file not found: $entry"
            }
            val normalizedPages = JSONArray()
            for (pageIndex in 0 until pages.length()) {
                normalizedPages.put(normalizeRelativePath(pages.optString(pageIndex), "subpackage page"))
            }
            out.put(
                JSONObject()
                    .put("name", item.optString("name").ifBlank { root })
                    .put("root", root)
                    .put("pages", normalizedPages)
                    .put("entry", entry)
                    .put("exportName", item.optString("exportName").ifBlank { "default" })
                    .put("moduleSourceBase64", Base64.encodeToString(entryFile.readBytes(), Base64.NO_WRAP)),
            )
        }
        return out
    }

    /**
     * For example, " \pages\home\ " is trimmed, its backslashes become slashes, and the outer
     * slashes are stripped, giving "pages/home". Any ".." substring is rejected, including inside
     * a name such as "a..b".
     */
    private fun normalizeRelativePath(value: String, field: String): String {
        val normalized = value.trim().replace("\\", "/").trim('/')
        require(normalized.isNotBlank() && !normalized.contains("..")) { "Invalid archive $field: $value" }
        return normalized
    }

    /**
     * Only the text after the last dot is used, case-insensitively, so "IMG.PNG" maps to
     * image/png. A path with no dot maps to application/octet-stream.
     */
    private fun mimeTypeFor(path: String): String =
        when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "js", "mjs" -> "text/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "svg" -> "image/svg+xml"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "application/octet-stream"
        }

    private fun toFileSafeName(value: String): String = value.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    private fun sanitizePackageId(value: String): String =
        value.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9.-]"), "-").trim('-').ifBlank { "package" }

    /**
     * The file is streamed through the digest in buffer-sized chunks, so large archives are never
     * held in memory.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { inputStream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = inputStream.read(buffer)
                if (count <= 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, and a negative byte such as -1 is formatted
        // as "ff", giving 64 characters in all. The comparison in installArchive is
        // case-sensitive, so integrityValue must be lowercase hex.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        /**
         * This is 5 MiB, the upper bound on the downloaded zip file itself.
         */
        private const val MAX_ARCHIVE_BYTES: Long = 5 * 1024 * 1024
        /**
         * This caps the number of zip entries, with directories counted as entries.
         */
        private const val MAX_ARCHIVE_FILES: Int = 128

        /**
         * 50 MiB unpacked, ten times the archive limit.
         */
        private const val MAX_EXTRACTED_BYTES: Long = 10 * MAX_ARCHIVE_BYTES
    }
}
