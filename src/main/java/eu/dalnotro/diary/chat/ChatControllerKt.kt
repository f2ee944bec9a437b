@file:JvmName("ChatControllerKt")

package eu.dalnotro.diary.chat

import eu.dalnotro.diary.ai.ChatMessage
import eu.dalnotro.diary.ai.ProviderRouter
import eu.dalnotro.diary.ai.RouterResult

/** Convenience extension to wrap ProviderRouter as a Completer. */
fun ProviderRouter.asCompleter(): Completer {
    val router = this
    // The receiver is held in router because a bare complete() inside this object would call
    // itself.
    return object : Completer {
        override suspend fun complete(messages: List<ChatMessage>): RouterResult =
            router.complete(messages)
    }
}
