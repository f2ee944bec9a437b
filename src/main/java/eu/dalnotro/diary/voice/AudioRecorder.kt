package eu.dalnotro.diary.voice

/** Records microphone PCM. */
interface AudioRecorder {
    /** Captures 16-bit mono PCM @16kHz until [stop] is called. */
    suspend fun recordPcm16(): ShortArray
    /**
     * Ends the running recordPcm16 call, which then returns its samples.
     */
    fun stop()
}
