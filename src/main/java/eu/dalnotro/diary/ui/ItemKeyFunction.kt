package eu.dalnotro.diary.ui

import eu.dalnotro.diary.data.db.Entry

internal class ItemKeyFunction(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must be a valid index into items, or this throws.
        return key(items[index])
    }
}
