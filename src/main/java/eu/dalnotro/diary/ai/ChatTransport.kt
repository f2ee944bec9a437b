/*
 * Declares a suspending JSON POST transport and builds the bearer header value from a token.
 */
package eu.dalnotro.diary.ai

const val AUTH_HEADER = "Authorization"
const val AUTH_SCHEME = "Bearer"

fun authorizationHeaderValue(token: String): String =
    "${AUTH_SCHEME} $token"

interface ChatTransport {
    suspend fun postJson(url: String, bearer: String, body: String): HttpResult
}
