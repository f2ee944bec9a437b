/*
 * Writes each new visibility value for the DeepSeek key into its boolean state.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class ShowDeepSeekChanged(
    private val showDeepSeekState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        showDeepSeekState.value = value
    }
}
