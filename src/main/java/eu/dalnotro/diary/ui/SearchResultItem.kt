/*
 * Renders one search hit as a plain card with its title and body. Unlike EntryItem, it shows no
 * date and reacts to no taps.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.dalnotro.diary.data.db.Entry

@Composable
internal fun SearchResultItem(entry: Entry) {
    // Full width, so these cards line up in the same list column as the entry cards.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = entry.title, style = MaterialTheme.typography.titleMedium)
            Text(text = entry.body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
