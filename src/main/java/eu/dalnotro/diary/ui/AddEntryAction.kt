package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class AddEntryAction(
    private val viewModel: AppViewModel,
    private val newEntryTitle: MutableState<String>,
    private val newEntryBody: MutableState<String>,
): () -> Unit {
    override fun invoke() {
        // If the title is blank, use the first line of the body (at most 40 characters) as the title
        val title = if (newEntryTitle.value.isBlank()) {
            // Example: blank title and body "Rainy day\nStayed in" give the title "Rainy day".
            newEntryBody.value.lines().firstOrNull()?.take(40) ?: newEntryBody.value.take(40)
        } else {
            newEntryTitle.value
        }
        viewModel.addEntry(title, newEntryBody.value)
        // Fields clear only after addEntry returns, so a throwing addEntry keeps the draft.
        newEntryTitle.value = ""
        newEntryBody.value = ""
    }

}
