/*
 * Saves a diary entry's title and body and returns a Long, which the controller ignores.
 */
package eu.dalnotro.diary.chat

fun interface EntrySink {
    suspend fun save(title: String, body: String): Long
}
