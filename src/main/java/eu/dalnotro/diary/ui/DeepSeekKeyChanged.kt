/*
 * Text-change callback that writes each edited DeepSeek key value straight into its state, with no
 * trimming or checks.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class DeepSeekKeyChanged(
    private val deepSeekKeyState: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        deepSeekKeyState.value = value
    }
}
