/*
 * Replays a copied list of strings as an engine string iterator. len counts only the values not
 * yet read, and next after the end returns an empty string.
 */
package digital.svoboda.android.vpn

import io.nekohasekai.libbox.StringIterator

class StringListIterator(values: List<String>) : StringIterator {
    private val values = values.toList()
    private var index = 0

    override fun len(): Int = values.size - index
    override fun hasNext(): Boolean = index < values.size
    override fun next(): String {
        if (!hasNext()) {
            return ""
        }
        return values[index++]
    }
}
