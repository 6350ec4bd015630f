/*
 * Converts org.json trees and loose Kotlin collections into plain nested maps, lists and scalars
 * by recursing through JSON objects, JSON arrays, maps, iterables and arrays. Map and object
 * results keep insertion order, and both JSON null and Kotlin null come out as null.
 */
package app.norrolor

import org.json.JSONArray
import org.json.JSONObject

internal object JsonUtils {
    fun toMap(obj: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        obj.keys().forEach { key -> map[key] = normalizeValue(obj.opt(key)) }
        return map
    }

    fun normalize(value: Any?): Any? = normalizeValue(value)

    private fun normalizeValue(value: Any?): Any? {
        // JSONObject.NULL is turned into Kotlin null, so a JSON null and a missing value look the
        // same to callers.
        if (value == null || value == JSONObject.NULL) {
            return null
        } else if (value is JSONObject) {
            return toMap(value)
        } else if (value is JSONArray) {
            val list = ArrayList<Any?>()
            for (index in 0 until value.length()) {
                list.add(normalizeValue(value.opt(index)))
            }
            return list
        } else if (value is Map<*, *>) {
            val map = LinkedHashMap<String, Any?>()
            // Keys of any type are turned into strings, so the keys 1 and "1" collide and the
            // later entry wins.
            value.forEach { (k, v) ->
                map[k.toString()] = normalizeValue(v)
            }
            return map
        } else if (value is Iterable<*>) {
            return value.map { normalizeValue(it) }
        } else if (value is Array<*>) {
            return value.toList().map { normalizeValue(it) }
        } else {
            return value
        }
    }
}
