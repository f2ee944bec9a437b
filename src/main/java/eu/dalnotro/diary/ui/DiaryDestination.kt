/*
 * Renders the diary tab from the view model's entries flow and from local Compose state for the
 * search box, the search results and the draft title and body. Each change in the search box
 * launches viewModel.search on a scope tied to this composable and stores the list it returns. The
 * LazyColumn then shows either those results or all entries. Adding an entry goes through
 * AddEntryAction, which gets both draft states.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.dalnotro.diary.data.db.Entry
import kotlinx.coroutines.launch

/**
 * Search, a new-entry form and the entries, newest first; while the query is not blank the search
 * results take the list's place.
 */
@Composable
internal fun DiaryDestination(viewModel: AppViewModel) {
    // The list is empty until the flow emits, and collection pauses while the lifecycle is below
    // STARTED.
    val entries by viewModel.entries.collectAsStateWithLifecycle(emptyList())
    // These values use plain remember, not rememberSaveable, so they survive recomposition but not
    // recreation of the activity.
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf<List<Entry>>(emptyList()) }
    val newEntryTitle = remember { mutableStateOf("") }
    val newEntryBody = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // SearchQueryChange gets the query state and the search callback. The results are written
        // back into searchResults from the launched coroutine.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = SearchQueryChange(
                onSearchQueryChange = { query -> scope.launch { searchResults.value = viewModel.search(query) } },
                searchQuery = searchQuery,
            ),
            label = { Text("Search") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = newEntryTitle.value,
            onValueChange = NewEntryTitleChange(newEntryTitle),
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = newEntryBody.value,
            onValueChange = NewEntryBodyChange(newEntryBody),
            label = { Text("Body") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = AddEntryAction(viewModel, newEntryTitle, newEntryBody)) {
            Text("Add")
        }
        // weight(1f) gives the list the height left over after the fields and the button, so the
        // list scrolls inside the column instead of pushing them off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A query of only spaces shows the full entry list. Any other text shows
            // searchResults, even before its search has returned.
            if (searchQuery.value.isNotBlank()) {
                SearchResultsContent(searchResults)(this)
            } else {
                // Keys taken from entry ids let each row keep its state when entries are added or
                // removed above it.
                items(
                    count = entries.size,
                    key = ItemKeyFunction({ it.id }, entries),
                    contentType = ItemTypeFunction(NullItemType, entries),
                ) { index ->
                    EntryItemContent(entries, viewModel)(this, index)
                }
            }
        }
    }
}
