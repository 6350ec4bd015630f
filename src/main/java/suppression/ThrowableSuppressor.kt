/*
 * Gives subclasses overridable hooks: one attaches a suppressed exception through a Throwable
 * method found by reflection, and one supplies a default Random.
 */
package suppression

import java.lang.reflect.Method
import kotlin.random.Random

abstract class ThrowableSuppressor {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // The exception is recorded on cause, and nothing happens when the method was not found.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun defaultRandom(): Random = Random.Default

    // Throwable methods looked up by reflection, null where the runtime lacks them.
    private object SuppressionMethods {
        @JvmField
        val addSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
        }

        @JvmField
        val getSuppressedMethod: Method? = Throwable::class.java.methods.firstOrNull {
            it.name == "getSuppressed"
        }

    }
}
