/*
 * Text-change callback storing each edited first OpenRouter key value directly into its state,
 * unchanged.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class OpenRouterKey1Changed(
    private val openRouterKey1State: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(value: String) {
        openRouterKey1State.value = value
    }
}
