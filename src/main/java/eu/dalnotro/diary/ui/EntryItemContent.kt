/*
 * Draws one lazy-list row by looking up the entry at the given index and showing it with
 * EntryItem.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import eu.dalnotro.diary.data.db.Entry

internal class EntryItemContent(
    private val items: List<Entry>,
    private val viewModel: AppViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The row is chosen by index, and scope is unused.
        val entry = items[index]
        EntryItem(
            entry = entry,
            onDelete = DeleteEntryAction(viewModel, entry)
        )
    }
}
