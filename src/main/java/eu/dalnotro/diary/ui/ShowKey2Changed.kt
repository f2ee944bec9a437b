/*
 * Writes each new visibility flag for the second key into its boolean state.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class ShowKey2Changed(private val showKey2State: MutableState<Boolean>) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        showKey2State.value = value
    }
}
