/*
 * Describes one mini app package and converts it both ways: fromJson reads the channel argument
 * map into a record, and toJsonWithPath writes it out for the runtime page with a path added. Six
 * string fields are required; the others are optional, and exportName falls back to "default" when
 * absent. Being a data class, copy can produce the locally filled record from the one Dart sent.
 */
package miniapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * One mini app package as Dart describes it; ArchiveInstaller fills in the local fields after
 * unpacking an archive.
 */
data class MiniAppPackageRecord(
    val appId: String,
    val version: String,
    val name: String,
    val packageId: String,
    val sourceType: String,
    val moduleUrl: String,
    val integrityValue: String? = null,
    val entryModule: String? = null,
    val exportName: String = "default",
    val originalModuleUrl: String? = null,
    val localPackageDir: String? = null,
    val moduleSourceBase64: String? = null,
    val resourceBaseUrl: String? = null,
    val resourceAuthority: String? = null,
    val hostContext: JSONObject? = null,
    val permissions: JSONArray? = null,
    val resources: JSONArray? = null,
    val subpackages: JSONArray? = null,
) {
    /**
     * The record as the runtime page gets it; null fields are left out.
     */
    fun toJsonWithPath(path: String?): JSONObject = JSONObject()
        .put("appId", appId)
        .put("version", version)
        .put("name", name)
        .put("packageId", packageId)
        .put("sourceType", sourceType)
        .put("moduleUrl", moduleUrl)
        .put("integrityValue", integrityValue)
        .put("entryModule", entryModule)
        .put("exportName", exportName)
        .put("originalModuleUrl", originalModuleUrl)
        .put("localPackageDir", localPackageDir)
        .put("moduleSourceBase64", moduleSourceBase64)
        .put("resourceBaseUrl", resourceBaseUrl)
        .put("resourceAuthority", resourceAuthority)
        .put("hostContext", hostContext)
        .put("permissions", permissions)
        .put("resources", resources)
        .put("subpackages", subpackages)
        .put("path", path)

    /**
     * fromJson sits on the companion, so callers reach it as MiniAppPackageRecord.fromJson(args)
     * without an instance.
     */
    companion object {
        /**
         * Reads the channel arguments of openPackage / openComponent. A missing required field
         * throws a JSONException.
         */
        fun fromJson(map: Map<String, Any?>): MiniAppPackageRecord {
            // Nested maps and lists become JSONObject and JSONArray.
            val json = JSONObject(map)
            // isNull is true both for an absent key and for an explicit JSON null, so both give
            // null; any other value goes through getString, which coerces numbers and booleans to
            // their string form.
            fun optional(key: String): String? = if (json.isNull(key)) null else json.getString(key)
            // Example: a map with exportName null and no entryModule gives exportName "default"
            // and entryModule null; a hostContext given as a string gives null, because
            // optJSONObject only returns objects.
            return MiniAppPackageRecord(
                appId = json.getString("appId"),
                version = json.getString("version"),
                name = json.getString("name"),
                packageId = json.getString("packageId"),
                sourceType = json.getString("sourceType"),
                moduleUrl = json.getString("moduleUrl"),
                integrityValue = optional("integrityValue"),
                entryModule = optional("entryModule"),
                exportName = optional("exportName") ?: "default",
                originalModuleUrl = optional("originalModuleUrl"),
                localPackageDir = optional("localPackageDir"),
                moduleSourceBase64 = optional("moduleSourceBase64"),
                resourceBaseUrl = optional("resourceBaseUrl"),
                resourceAuthority = optional("resourceAuthority"),
                hostContext = json.optJSONObject("hostContext"),
                permissions = json.optJSONArray("permissions"),
                resources = json.optJSONArray("resources"),
                subpackages = json.optJSONArray("subpackages"),
            )
        }
    }
}
