package miniapp

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The packages that ArchiveInstaller unpacked under files/mini_container/packages, one folder
 * each, and when each was last opened.
 */
class PackageCache(context: Context) {
    private val packagesDir = File(context.filesDir, "mini_container/packages")
    private val archiveTmpDir = File(context.cacheDir, "mini_container/archive_tmp")
    // Keyed by package folder name: {"packageId": ..., "lastOpened": millis}.
    private val opened = context.getSharedPreferences("mini_container_cache", Context.MODE_PRIVATE)

    fun markOpened(record: MiniAppPackageRecord) {
        val dir = record.localPackageDir?.let(::File) ?: return
        opened.edit().putString(
            dir.name,
            JSONObject().put("packageId", record.packageId).put("lastOpened", System.currentTimeMillis()).toString()
        ).apply()
    }

    fun inspect(): List<Map<String, Any?>> = installed().map { it.describe() }

    /**
     * Keeps the keepLatest most recently opened packages of each app (of appId alone when given)
     * and deletes the rest; answers what it removed.
     */
    fun prune(appId: String?, keepLatest: Int): List<Map<String, Any?>> {
        val removed = installed()
            .filter { appId == null || it.appId == appId }
            .groupBy { it.appId }
            .values
            .flatMap { packages -> packages.sortedByDescending { it.lastOpened ?: 0L }.drop(keepLatest.coerceAtLeast(0)) }
        // Described before deleting, so each entry still reports its size.
        val described = removed.map { it.describe() }
        val edit = opened.edit()
        removed.forEach { entry ->
            entry.dir.deleteRecursively()
            edit.remove(entry.dir.name)
        }
        edit.apply()
        return described
    }

    fun clear() {
        packagesDir.deleteRecursively()
        archiveTmpDir.deleteRecursively()
        opened.edit().clear().apply()
    }

    private class Installed(val dir: File, val appId: String, val version: String, val packageId: String, val lastOpened: Long?) {
        fun describe(): Map<String, Any?> = mapOf(
            "appId" to appId,
            "version" to version,
            "packageId" to packageId,
            "size" to dir.walk().filter { it.isFile }.sumOf { it.length() },
            "lastOpened" to lastOpened
        )
    }

    // A folder counts when it holds the manifest.json that ArchiveInstaller validated.
    private fun installed(): List<Installed> =
        (packagesDir.listFiles() ?: emptyArray()).sortedBy { it.name }.mapNotNull { dir ->
            val manifest = File(dir, "manifest.json").takeIf { it.isFile } ?: return@mapNotNull null
            val json = runCatching { JSONObject(manifest.readText(Charsets.UTF_8)) }.getOrNull() ?: return@mapNotNull null
            val record = opened.getString(dir.name, null)?.let(::JSONObject)
            Installed(
                dir,
                json.optString("appId"),
                json.optString("version"),
                record?.optString("packageId") ?: dir.name,
                record?.optLong("lastOpened")
            )
        }
}
