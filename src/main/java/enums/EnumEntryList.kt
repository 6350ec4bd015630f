package enums

import java.io.Serializable

internal class EnumEntryList<T : Enum<T>>(private val entries: Array<out T>) : AbstractList<T>(), EnumEntries<T>,
    Serializable {

    override val size: Int get() = entries.size
    override fun get(index: Int): T {
        if (index !in entries.indices) throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        return entries[index]
    }

    // An entry is present only if the slot at its ordinal holds that very constant.
    override fun contains(element: T) = entries.getOrNull(element.ordinal) === element

    /**
     * Only the slot at the element's ordinal is checked, so lookup takes constant time.
     */
    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    /**
     * Since only one slot can match, the first and last index are always equal.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
