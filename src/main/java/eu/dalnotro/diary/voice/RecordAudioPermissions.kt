package eu.dalnotro.diary.voice

/**
 * Indirection over the `RECORD_AUDIO` runtime permission.
 */
interface RecordAudioPermissions {
    /**
     * Suspends so callers can await the request result.
     */
    suspend fun requestRecordAudio(): Boolean

    val hasRecordAudio: Boolean
}
