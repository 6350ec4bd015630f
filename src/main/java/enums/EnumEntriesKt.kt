package enums

/**
 * The array is kept as given, not copied, so later writes to it show through.
 */
fun <T : Enum<T>> enumEntries(entries: Array<T>): EnumEntries<T> = EnumEntryList(entries)
