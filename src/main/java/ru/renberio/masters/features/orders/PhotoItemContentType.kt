/*
 * Turns a per-URL content-type function into an index-based one by reading items at that position.
 */
package ru.renberio.masters.features.orders

private class PhotoItemContentType(private val contentType: (String) -> Any?, private val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
