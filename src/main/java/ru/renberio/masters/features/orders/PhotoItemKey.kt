/*
 * Turns a per-URL key function into an index-based one by reading items at that position.
 */
package ru.renberio.masters.features.orders

private class PhotoItemKey(private val key: (String) -> Any, private val items: List<String>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
