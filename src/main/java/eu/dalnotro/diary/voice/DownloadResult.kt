/*
 * Outcome of a single model download: already on disk, fetched, rejected, or failed, with the
 * entry and a reason where relevant.
 */
package eu.dalnotro.diary.voice

sealed class DownloadResult {
    object AlreadyPresent : DownloadResult()
    data class Downloaded(val entry: ModelEntry) : DownloadResult()
    data class Rejected(val entry: ModelEntry, val reason: String) : DownloadResult()
    data class Error(val entry: ModelEntry, val reason: String) : DownloadResult()
}
