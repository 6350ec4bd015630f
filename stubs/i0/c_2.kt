// Small replacement for a renamed library class that no registry serves under this name: the
// read-only list base of enums.EnumEntryList, with its element index check.
package i0

abstract class c_2<E> : AbstractList<E>() {
    companion object d {
        fun a(index: Int, size: Int) {
            if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
        }
    }
}
