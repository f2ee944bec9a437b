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
        p1: LazyItemScope,
        p2: Int
    ) {
        // The row is chosen by the index p2, and the scope p1 is unused.
        val entry = items[p2]
        // Each row gets a delete action bound to its own entry.
        EntryItem(
            entry = entry,
            onDelete = DeleteEntryAction(viewModel, entry)
        )
    }
}
