package eu.dalnotro.diary.backup

/**
 * Sealed, so an exhaustive when must handle Success, Error and Cancelled.
 */
sealed class BackupResult {
    object Success : BackupResult()
    data class Error(val message: String, internal val cause: Throwable? = null) : BackupResult()
    data class Cancelled(val reason: String) : BackupResult()

    /** The text the Settings screen shows for this result. */
    fun message(): String = when (this) {
        Success -> "Backup done"
        is Error -> message
        is Cancelled -> reason
    }
}
