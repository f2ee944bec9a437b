/*
 * Callback with no arguments that asks the view model to delete the captured entry by its id.
 */
package eu.dalnotro.diary.ui

import eu.dalnotro.diary.data.db.Entry

internal class DeleteEntryAction(
    private val viewModel: AppViewModel,
    private val entry: Entry,
): () -> Unit  {
    override fun invoke() {
        viewModel.deleteEntry(entry.id)
    }
}
