package enums

/**
 * The constants of one enum class, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>

/**
 * The array is kept as given, not copied, so later writes to it show through.
 */
fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntryList(entries)
