package eu.dalnotro.diary.voice

/**
 * Pure routing logic for choosing TTS voice based on speaker and language.
 * No Android dependencies; fully unit-testable.
 */
object VoiceRouter {

    // Estonian-specific characters: õ ä ö ü (never appear in English)
    private val ESTONIAN_VOWELS = setOf('õ', 'ä', 'ö', 'ü', 'Õ', 'Ä', 'Ö', 'Ü')

    // Common Estonian words not very common in English
    private val ESTONIAN_WORDS = setOf(
        "ja", "ei", "kas", "et", "on", "mina", "sina", "meie", "teie", "heid",
        "see", "see", "mille", "kus", "millal", "miks", "kuidas",
        "palun", "aitäh", "jah", "tere", "head", "aega", "uudised",
        "jälgija", "vaatleja", "otsija"
    )

    // Common English words not very common in Estonian
    private val ENGLISH_WORDS = setOf(
        "the", "and", "to", "of", "a", "in", "is", "it", "you", "that", "he",
        "was", "for", "on", "are", "as", "with", "his", "they", "i"
    )

    /**
     * Detect language of text using character-class and word-frequency heuristics.
     * Pure function; no Android deps.
     */
    fun languageFor(text: String): Language {
        // Fast check: any of these vowels marks the text as Estonian
        if (text.any { it in ESTONIAN_VOWELS }) {
            // A single such letter decides, whatever the words say: "Zürich is big" comes out
            // Estonian.
            return Language.ESTONIAN
        }

        // Word-frequency heuristic
        val words = text.lowercase().split(Regex("\\s+|[.,!?;:()]"))
        // Splitting on spaces and punctuation leaves empty tokens, as between "," and " ", which
        // match neither set. "on" is in both sets, so it adds to both scores.
        val estonianScore = words.count { it in ESTONIAN_WORDS }
        val englishScore = words.count { it in ENGLISH_WORDS }

        // If estonian words dominate, assume Estonian
        return if (estonianScore > englishScore) {
            // Only a strict majority wins. A tie, including 0 to 0 for empty or unmatched text,
            // falls to English.
            Language.ESTONIAN
        } else {
            // Default to English if no clear signal
            Language.ENGLISH
        }
    }

    /**
     * Choose a voice for a speaker given the target language.
     * Assigns distinct engines/voices per speaker within each language.
     */
    fun voiceFor(speaker: Speaker, language: Language): VoiceId {
        // Both whens are exhaustive, so a new Speaker or Language will not compile until it has a
        // voice here.
        return when (language) {
            Language.ESTONIAN -> when (speaker) {
                Speaker.READER -> VoiceId.Piper(speakerId = 0)
                Speaker.SKEPTIC -> VoiceId.Piper(speakerId = 1)
                Speaker.SCOUT -> VoiceId.Piper(speakerId = 3)
                Speaker.APP_NARRATION -> VoiceId.Piper(speakerId = 2, lengthScale = 1.08f)
            }
            Language.ENGLISH -> when (speaker) {
                Speaker.READER -> VoiceId.Kokoro("af_heart")
                Speaker.SKEPTIC -> VoiceId.Kokoro("am_michael")
                Speaker.SCOUT -> VoiceId.Kokoro("af_bella")
                Speaker.APP_NARRATION -> VoiceId.Kokoro("bm_george")
            }
        }
    }
}
