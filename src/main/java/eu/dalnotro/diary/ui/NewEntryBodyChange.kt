/*
 * Text-change callback that writes each new body string into the shared mutable state.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class NewEntryBodyChange(
    private val newEntryBody: MutableState<String>,
): (String) -> Unit {
    override fun invoke(body: String) {
        newEntryBody.value = body
    }
}
