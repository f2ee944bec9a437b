package eu.dalnotro.diary.ai

import kotlinx.serialization.Serializable

/**
 * Models only the choices list; each Choice wraps one ChatMessage.
 */
@Serializable data class ChatResponse(val choices: List<Choice>)
