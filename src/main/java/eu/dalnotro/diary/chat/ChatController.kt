/*
 * Runs one chat turn: the trimmed user message is appended to an observable list of lines, saved
 * through the sink, and then answered in order by each friend that FriendPolicy returns. Each
 * friend gets a system prompt plus recent history, and its reply is added to the lines. The lines
 * and busy flows let observers follow the turn, and busy stays true until the finally block resets
 * it. If no keys are set, or at the first failed reply, one error line is added and the turn ends,
 * but the entry has already been saved.
 */
package eu.dalnotro.diary.chat

import eu.dalnotro.diary.ai.ChatMessage
import eu.dalnotro.diary.ai.Friend
import eu.dalnotro.diary.ai.FriendPolicy
import eu.dalnotro.diary.ai.ProviderRouter
import eu.dalnotro.diary.ai.RouterResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatController(
    private val completer: Completer,
    private val sink: EntrySink,
    private val hasKeys: () -> Boolean,
) {
    private val _lines = MutableStateFlow<List<ChatLine>>(emptyList())
    val lines: StateFlow<List<ChatLine>> = _lines.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    suspend fun send(text: String) {
        val body = text.trim()
        if (body.isBlank()) return
        _busy.value = true
        try {
            _lines.value = _lines.value + ChatLine("me", "Me", body)

            // The title is the first line cut to 40 characters, so "Rainy day\nWent out" gives
            // "Rainy day".
            val title = body.lines().firstOrNull()?.take(40) ?: body.take(40)
            sink.save(title, body)

            // Takes the earlier friend speakers, skipping the user and error lines, and reverses
            // them so the most recent comes first.
            val priorSpeakers = _lines.value
                .filter { it.speaker != "me" && !it.isError }
                .map { it.speaker }
                .reversed()
            val responders = FriendPolicy.choose(body, priorSpeakers)
            // The entry is already saved, so returning here keeps it, and the finally block still
            // resets busy.
            if (responders.isEmpty()) return

            // The key check comes after saving, so the diary entry is kept even when no friend can
            // answer.
            if (!hasKeys()) {
                _lines.value = _lines.value + ChatLine(
                    "error", "Error",
                    "Saved to your diary. Add an API key in Settings to hear from friends.",
                    isError = true,
                )
                return
            }

            for (friend in responders) {
                // The messages are rebuilt for each friend from the current lines, so a later
                // friend also sees replies added earlier in this loop.
                val messages = buildMessages(friend)
                when (val result = completer.complete(messages)) {
                    is RouterResult.Success -> {
                        _lines.value = _lines.value + ChatLine(
                            friend.id, friend.name, result.text,
                        )
                    }
                    is RouterResult.Failure -> {
                        _lines.value = _lines.value + ChatLine(
                            "error", "Error",
                            "Saved offline. Friends could not answer: ${result.reason}",
                            isError = true,
                        )
                        return // stop — don't call the remaining responders
                    }
                }
            }
        } finally {
            _busy.value = false
        }
    }

    private fun buildMessages(friend: Friend): List<ChatMessage> {
        // Error lines are dropped, so failure text never reaches a model. Only the last 10
        // remaining lines are sent; they already end with the user's line or a reply to it.
        val nonErrorLines = _lines.value.filter { !it.isError }.takeLast(10)
        val history = nonErrorLines.map { line ->
            if (line.speaker == "me") ChatMessage("user", line.text)
            else ChatMessage("assistant", line.text)
        }
        return listOf(ChatMessage("system", friend.systemPrompt)) +
                history
    }

    /**
     * Replaces the whole list without changing busy.
     */
    fun restore(lines: List<ChatLine>) { _lines.value = lines }
    fun clear() { _lines.value = emptyList() }
}

/** Convenience extension to wrap ProviderRouter as a Completer. */
fun ProviderRouter.asCompleter(): Completer {
    // Holds the receiver because this inside the object refers to the object itself, and calling
    // complete there would call itself.
    val router = this
    return object : Completer {
        override suspend fun complete(messages: List<ChatMessage>): RouterResult =
            router.complete(messages)
    }
}
