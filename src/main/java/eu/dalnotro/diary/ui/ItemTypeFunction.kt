package eu.dalnotro.diary.ui

import eu.dalnotro.diary.data.db.Entry

internal class ItemTypeFunction(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looks up the entry at position index, which must be in range.
        return contentType(items[index])
    }
}
