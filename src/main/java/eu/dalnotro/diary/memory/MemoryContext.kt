package eu.dalnotro.diary.memory

import eu.dalnotro.diary.data.db.Entry

/**
 * A bundle of retrieved local memory ready to inject into an AI prompt.
 */
data class MemoryContext(
    val recentEntries: List<Entry>,
    val relevantSnippets: List<String>,
    val personSummaries: Map<String, String>,
)
