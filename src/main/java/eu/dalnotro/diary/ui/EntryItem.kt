/*
 * Renders one Entry as a tappable card and formats createdAt with the default date-time style.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import eu.dalnotro.diary.data.db.Entry
import java.text.DateFormat
import java.util.Date

/**
 * Title, body and date of one entry; a tap anywhere on it calls [onDelete].
 */
@Composable
internal fun EntryItem(entry: Entry, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(entry.id) { detectTapGestures(onTap = EntryItemTapHandler(onDelete)) },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = entry.title, style = MaterialTheme.typography.titleMedium)
            Text(text = entry.body, style = MaterialTheme.typography.bodyMedium)
            // createdAt is read as epoch milliseconds and formatted in the default locale and time
            // zone on each recomposition.
            Text(
                text = DateFormat.getDateTimeInstance().format(Date(entry.createdAt)),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
