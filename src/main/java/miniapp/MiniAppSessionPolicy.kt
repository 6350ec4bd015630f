/*
 * Holds the limits and timing thresholds for mini-app sessions and builds them from an untyped
 * argument map. fromArgs reads each key and falls back to the default when the key is missing or
 * has the wrong type. It then clamps numeric values to a floor of 1 or 0, so no limit can be
 * negative.
 */
package miniapp

import kotlin.math.max

data class MiniAppSessionPolicy(
    val runtimeMode: String = "hybrid",
    val maxActiveSessions: Int = 1,
    val maxWarmSessions: Int = 2,
    val maxTotalSessions: Int = 4,
    val maxFrozenSnapshots: Int = 10,
    val promoteSwitchCount: Int = 3,
    val promoteWindowMs: Int = 60000,
    val coldRestoreThresholdMs: Int = 300,
    val destroyOnMemoryPressure: Boolean = true,
    val limitBackgroundBridge: Boolean = true
) {
    companion object {
        /**
         * Numbers are truncated by toInt, so 2.7 becomes 2, and a numeric string such as "5" is
         * not a Number and gets the default. maxTotalSessions is raised to at least
         * maxActiveSessions, so maxActive 3 with maxTotal 2 yields 3.
         */
        fun fromArgs(args: Map<String, Any?>): MiniAppSessionPolicy {
            val maxActive = clampPositive(args["maxActiveSessions"], 1)
            val maxWarm = clampNonNegative(args["maxWarmSessions"], 2)
            val maxTotal = clampPositive(args["maxTotalSessions"], 4)
            return MiniAppSessionPolicy(
                runtimeMode = (args["runtimeMode"] as? String) ?: "hybrid",
                maxActiveSessions = maxActive,
                maxWarmSessions = maxWarm,
                maxTotalSessions = max(maxTotal, maxActive),
                maxFrozenSnapshots = clampNonNegative(args["maxFrozenSnapshots"], 10),
                promoteSwitchCount = clampPositive(args["promoteSwitchCount"], 3),
                promoteWindowMs = clampPositive(args["promoteWindowMs"], 60000),
                coldRestoreThresholdMs = clampNonNegative(args["coldRestoreThresholdMs"], 300),
                destroyOnMemoryPressure = (args["destroyOnMemoryPressure"] as? Boolean) ?: true,
                limitBackgroundBridge = (args["limitBackgroundBridge"] as? Boolean) ?: true
            )
        }

        private fun clampPositive(value: Any?, fallback: Int): Int {
            val number = when (value) {
                is Number -> value.toInt()
                else -> fallback
            }
            // The floor applies after the fallback is chosen, so -5 or 0 both become 1.
            return max(number, 1)
        }

        private fun clampNonNegative(value: Any?, fallback: Int): Int {
            val number = when (value) {
                is Number -> value.toInt()
                else -> fallback
            }
            // Zero is kept here, so a maxWarmSessions of 0 lets enforceLimits destroy every
            // background session.
            return max(number, 0)
        }
    }
}
