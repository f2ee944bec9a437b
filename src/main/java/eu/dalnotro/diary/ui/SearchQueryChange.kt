/*
 * Query-change callback that stores the new query in local state first, then passes it to the
 * outer handler.
 */
package eu.dalnotro.diary.ui

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(
    private val onSearchQueryChange: (String) -> Unit,
    private val searchQuery: MutableState<String>,
): (String) -> Unit {
    override fun invoke(query: String) {
        searchQuery.value = query
        onSearchQueryChange(query)
    }
}
