package eu.dalnotro.diary.ui

import eu.dalnotro.diary.data.db.Entry

internal class ItemTypeFunction(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
): (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Looks up the entry at position p1, which must be in range.
        return contentType(items[p1])
    }
}
