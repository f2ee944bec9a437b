/*
 * Holds one model file's source URL, its expected SHA-256 and its path relative to the download
 * root.
 */
package eu.dalnotro.diary.voice

data class ModelEntry(
    val url: String,
    val sha256: String,
    val dest: String,
)
