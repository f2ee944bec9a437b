/*
 * Identifies a voice for one of two engines: Kokoro by name, or Piper by speaker id with a
 * lengthScale that defaults to 1.0.
 */
package eu.dalnotro.diary.voice

sealed class VoiceId {
    data class Kokoro(val voiceName: String) : VoiceId()

    data class Piper(
        val speakerId: Int,
        val lengthScale: Float = 1.0f,
    ) : VoiceId()
}
