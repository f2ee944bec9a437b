/*
 * Fills a lazy list with search results, one SearchResultItem per entry in the current state list.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import eu.dalnotro.diary.data.db.Entry

internal class SearchResultsContent(
    private val searchResults: MutableState<List<Entry>>,
): (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The list is read once, so the item count and every index lookup use the same list.
        val results = searchResults.value
        // No key is given, and every row's content type is null.
        scope.items(results.size, null, ItemTypeFunction(NullItemType, results)) { idx ->
            val entry = results[idx]
            SearchResultItem(entry)
        }
    }

}
