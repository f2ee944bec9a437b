/*
 * Pairs an HTTP status code with the raw response body text.
 */
package eu.dalnotro.diary.ai

data class HttpResult(val code: Int, val body: String)
