/*
 * Holds one chat entry, where speaker "me" marks the user and "error" marks failures.
 */
package eu.dalnotro.diary.chat

data class ChatLine(
    val speaker: String,
    val name: String,
    val text: String,
    val isError: Boolean = false,
)
