/*
 * Asks chat-completion providers in turn for one reply to a message list. complete builds the
 * provider list from the keys in settings, posts the serialized request through ChatTransport to
 * each provider in order, and returns the first choice's content as RouterResult.Success. If every
 * provider fails, it returns a Failure that carries the last error. endpoint lets a system
 * property move every provider to another host, and the tests use it to send requests to a local
 * server.
 */
package eu.dalnotro.diary.ai

import eu.dalnotro.diary.data.settings.SettingsSource
import kotlinx.serialization.json.Json

/**
 * Tries OpenRouter with key 1, then OpenRouter with key 2, then DeepSeek, skipping unset keys;
 * the first provider that answers wins.
 */
class ProviderRouter(
    private val settings: SettingsSource,
    private val transport: ChatTransport,
) {
    /**
     * ignoreUnknownKeys lets a response carry fields that ChatResponse does not declare, such as
     * an id.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private class Provider(val url: String, val model: String, val key: String)

    suspend fun complete(messages: List<ChatMessage>): RouterResult {
        /**
         * The list is rebuilt on each call, so a key changed in settings is used by the next
         * complete. Both OpenRouter entries share one URL and model and differ only in their key.
         */
        val providers = listOfNotNull(
            settings.openRouterKey1?.let { Provider(endpoint(OPENROUTER_URL), OPENROUTER_MODEL, it) },
            settings.openRouterKey2?.let { Provider(endpoint(OPENROUTER_URL), OPENROUTER_MODEL, it) },
            settings.deepSeekKey?.let { Provider(endpoint(DEEPSEEK_URL), DEEPSEEK_MODEL, it) },
        )
        if (providers.isEmpty()) return RouterResult.Failure("No API key set")

        var lastError = ""
        // Any failure moves on to the next key; only the last one's reason is reported.
        for (provider in providers) {
            try {
                val body = json.encodeToString(ChatRequest.serializer(), ChatRequest(provider.model, messages))
                val result = transport.postJson(provider.url, provider.key, body)
                if (result.code !in 200..299) {
                    lastError = "HTTP ${result.code}"
                    continue
                }
                // A body that is not valid JSON throws here and reaches the catch, so it also just
                // moves on to the next provider. For example, a 401 from key 1 followed by a good
                // reply from key 2 returns key 2's text.
                val choice = json.decodeFromString(ChatResponse.serializer(), result.body).choices.firstOrNull()
                if (choice == null) {
                    lastError = "no choices in response"
                    continue
                }
                return RouterResult.Success(choice.message.content)
            } catch (e: Exception) {
                // An exception with no message falls back to toString, so the reason still names
                // the exception class.
                lastError = e.message ?: e.toString()
            }
        }
        return RouterResult.Failure("All providers failed: $lastError")
    }

    companion object {
        private const val OPENROUTER_URL = "https://openrouter.ai/api/v1/chat/completions"
        private const val OPENROUTER_MODEL = "deepseek/deepseek-chat"
        private const val DEEPSEEK_URL = "https://api.deepseek.com/chat/completions"
        private const val DEEPSEEK_MODEL = "deepseek-chat"

        /** Replaces the scheme and host of [url] when the system property names another base. */
        private fun endpoint(url: String): String =
            System.getProperty("diary.providers.baseUrl")
                ?.let { base -> url.replace(Regex("^https://[^/]+"), base.trimEnd('/')) }
                ?: url
    }
}
