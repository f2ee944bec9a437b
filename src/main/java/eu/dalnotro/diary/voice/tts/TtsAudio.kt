package eu.dalnotro.diary.voice.tts

/** Float samples at [sampleRate] Hz. */
data class TtsAudio(val samples: FloatArray, val sampleRate: Int)
