/*
 * Text-change callback that writes each new title string into the shared mutable state.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class NewEntryTitleChange(
    private val newEntryTitle: MutableState<String>,
): (String) -> Unit {
    override fun invoke(title: String) {
        newEntryTitle.value = title
    }
}
