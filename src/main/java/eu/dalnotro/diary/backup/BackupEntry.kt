/*
 * One backed-up entry; with no defaults, decoding needs all four fields.
 */
package eu.dalnotro.diary.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupEntry(
    val title: String,
    val body: String,
    val createdAt: Long,
    val updatedAt: Long
)
