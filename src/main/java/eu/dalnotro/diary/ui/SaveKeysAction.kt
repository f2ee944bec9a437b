/*
 * Saves the three typed keys through the view model, then confirms with a message and clears the
 * inputs once the view model calls back.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class SaveKeysAction(
    private val viewModel: AppViewModel,
    private val openRouterKey1State: MutableState<String>,
    private val openRouterKey2State: MutableState<String>,
    private val deepSeekKeyState: MutableState<String>,
    private val saveMessageState: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // Blank or whitespace-only input becomes null, for example "  " turns into null while
        // "abc" is passed as is.
        val key1 = openRouterKey1State.value.takeIf { it.isNotBlank() }
        val key2 = openRouterKey2State.value.takeIf { it.isNotBlank() }
        val deepSeekKey = deepSeekKeyState.value.takeIf { it.isNotBlank() }

        // Fields are reset only inside the completion callback, so they keep their text until the
        // view model invokes it.
        viewModel.saveKeys(key1, key2, deepSeekKey) {
            saveMessageState.value = "Saved"
            openRouterKey1State.value = ""
            openRouterKey2State.value = ""
            deepSeekKeyState.value = ""
        }
    }
}
