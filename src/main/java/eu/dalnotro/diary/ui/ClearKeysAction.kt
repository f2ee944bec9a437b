/*
 * Clears all stored keys through the view model and, once the view model calls back, shows a
 * confirmation and empties the three key input fields.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class ClearKeysAction(
    private val viewModel: AppViewModel,
    private val saveMessageState: MutableState<String?>,
    private val openRouterKey1State: MutableState<String>,
    private val openRouterKey2State: MutableState<String>,
    private val deepSeekKeyState: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        // The message and field resets run only when the view model invokes this callback, so the
        // inputs keep their text until then.
        viewModel.clearKeys {
            saveMessageState.value = "All keys cleared"
            openRouterKey1State.value = ""
            openRouterKey2State.value = ""
            deepSeekKeyState.value = ""
        }
    }
}
