package eu.dalnotro.diary.voice.stt

/** Transcribes a 16-bit PCM buffer at [sampleRate] Hz. */
interface SpeechToText {
    /**
     * Suspends until done; samples are signed 16-bit values, read at sampleRate per second.
     */
    suspend fun transcribe(pcm16le: ShortArray, sampleRate: Int): SttResult
}
