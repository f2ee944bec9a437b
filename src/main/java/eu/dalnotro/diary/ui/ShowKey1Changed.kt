/*
 * Writes each new visibility flag for the first key into its boolean state.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class ShowKey1Changed(private val showKey1State: MutableState<Boolean>) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        showKey1State.value = value
    }
}
