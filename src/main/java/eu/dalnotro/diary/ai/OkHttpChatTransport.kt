/*
 * Sends one JSON POST carrying a bearer credential through OkHttp and returns the status code and
 * body text as an HttpResult. A response with no body gives an empty string, and errors thrown by
 * execute() are passed on to the caller.
 */
package eu.dalnotro.diary.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpChatTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : ChatTransport {
    // execute() blocks, so the call runs on the IO dispatcher rather than the caller's thread.
    override suspend fun postJson(url: String, bearer: String, body: String): HttpResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header(AUTH_HEADER, authorizationHeaderValue(bearer))
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response after the body is read, even if reading throws.
            client.newCall(request).execute().use { response ->
                HttpResult(response.code, response.body?.string() ?: "")
            }
        }
}
