/*
 * Text-change callback storing each edited second OpenRouter key value directly into its state,
 * unchanged.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class OpenRouterKey2Changed(
    private val openRouterKey2State: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        openRouterKey2State.value = value
    }
}
