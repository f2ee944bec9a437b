/*
 * Shows the chat tab by passing the shared view model to ChatScreen.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.Composable

@Composable
internal fun ChatDestination(viewModel: AppViewModel) {
    ChatScreen(viewModel)
}
