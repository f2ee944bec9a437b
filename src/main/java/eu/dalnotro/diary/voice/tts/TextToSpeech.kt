package eu.dalnotro.diary.voice.tts

import eu.dalnotro.diary.voice.VoiceId

/** Synthesizes [text] with [voice]. */
interface TextToSpeech {
    /**
     * Play the result at its own sampleRate, since the interface fixes no rate.
     */
    suspend fun speak(text: String, voice: VoiceId): TtsAudio
}
