/*
 * Unit tests for small helpers: JSON to plain values, the enum entry list, suppression, the agent
 * generation pack, and clamping of session policy arguments.
 */
package app.norrolor

import enums.enumEntries
import miniapp.AgentPackGenerator
import miniapp.MiniAppSessionPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import suppression.ThrowableSuppressor

class UtilitiesTest {
    private enum class Color { RED, GREEN }

    @Test
    fun jsonUtilsTurnsNullAndNestedValuesIntoPlainOnes() {
        val json = JSONObject("""{"a":null,"b":[1,{"c":null}],"d":{"e":"f"}}""")
        assertEquals(mapOf("a" to null, "b" to listOf(1, mapOf("c" to null)), "d" to mapOf("e" to "f")), JsonUtils.toMap(json))
    }

    @Test
    fun enumEntriesCheckTheIndexAndFindConstantsByOrdinal() {
        val entries = enumEntries(Color.values())
        assertEquals(Color.GREEN, entries[1])
        // Only two constants exist, so index 2 is out of range.
        assertThrows(IndexOutOfBoundsException::class.java) { entries[2] }
        assertEquals(1, entries.indexOf(Color.GREEN))
        // Here GREEN sits at index 0 while its ordinal is 1, so the ordinal lookup misses:
        // contains is false and lastIndexOf gives -1.
        val shifted = enumEntries(arrayOf(Color.GREEN))
        assertFalse(Color.GREEN in shifted)
        assertEquals(-1, shifted.lastIndexOf(Color.GREEN))
    }

    @Test
    fun throwableSuppressorAttachesTheSuppressedException() {
        val cause = RuntimeException("cause")
        val other = IllegalStateException("other")
        val suppressor = object : ThrowableSuppressor() {}
        suppressor.addSuppressed(cause, other)
        assertSame(other, cause.suppressed.single())
    }

    @Test
    fun generationPackLabelsItsSdkAndNamesItsOpenForm() {
        fun pack(sdk: String, nativeSdk: String?) = AgentPackGenerator.buildGenerationPack(sdk, nativeSdk).let {
            // Collects the second word of purpose, the nativeOpen record type and nativeSdk, where
            // absent nativeSdk gives null.
            listOf(it.getString("purpose").split(" ")[1], it.getJSONObject("nativeOpen").getString("recordType"), it.opt("nativeSdk"))
        }
        assertEquals(listOf("Flutter", "MiniAppPackage", "android"), pack("flutter", "android"))
        assertEquals(listOf("iOS", "MiniAppPackageRecord", null), pack("ios", null))
        // "iOS" with a capital letter gets the Android labels, so the sdk match is case-sensitive.
        assertEquals(listOf("Android", "MiniAppPackageRecord", null), pack("iOS", null))
    }

    @Test
    fun policyArgumentsAreClamped() {
        val policy = MiniAppSessionPolicy.fromArgs(
            mapOf("maxActiveSessions" to 3, "maxWarmSessions" to -1, "maxTotalSessions" to 0, "promoteWindowMs" to "x")
        )
        // The expectation: -1 warm sessions becomes 0, a total of 0 becomes 3 to match the active
        // count, and a non-numeric promoteWindowMs leaves its default.
        assertEquals(MiniAppSessionPolicy(maxActiveSessions = 3, maxWarmSessions = 0, maxTotalSessions = 3), policy)
    }
}
