/*
 * Shows the in-app manual: a top bar with a back button, above a scrolling list of titled sections
 * whose texts come from string resources. onBack is left to the caller, which decides where Back
 * leads.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dalnotro.diary.R

/**
 * The order here is the reading order. Each pair holds a title and a body string resource id,
 * resolved during composition in the current locale.
 */
private val SECTIONS = listOf(
    ManualSection(R.string.manual_diary_title, R.string.manual_diary_body),
    ManualSection(R.string.manual_chat_title, R.string.manual_chat_body),
    ManualSection(R.string.manual_voice_title, R.string.manual_voice_body),
    ManualSection(R.string.manual_keys_title, R.string.manual_keys_body),
    ManualSection(R.string.manual_import_title, R.string.manual_import_body),
    ManualSection(R.string.manual_backup_title, R.string.manual_backup_body),
)

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ManualScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Manual") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            },
        )
        // The list scrolls on its own below the fixed top bar. contentPadding insets the first and
        // last items without clipping the items as they scroll.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each section emits two Texts as one lazy item, so its title and body scroll in and
            // out together.
            items(SECTIONS) { section ->
                Text(text = stringResource(section.title), style = MaterialTheme.typography.titleMedium)
                Text(text = stringResource(section.body), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
