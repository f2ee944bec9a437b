/*
 * Implements TextToSpeech with two sherpa-onnx offline engines: Kokoro, used for VoiceId.Kokoro,
 * and a VITS model loaded from the piper folder, used for VoiceId.Piper. The engine is chosen on
 * each call by the type of the voice. create builds both engines from fixed subpaths of modelDir.
 * speak then picks the engine, turns the voice into a speaker id, and returns the generated
 * samples with their rate. A voice whose engine is null fails only when it is spoken, not at
 * creation.
 */
package eu.dalnotro.diary.voice.sherpa

import android.content.Context
import com.k2fsa.sherpa.onnx.GeneratedAudio
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKittenModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsMatchaModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig
import eu.dalnotro.diary.voice.VoiceId
import eu.dalnotro.diary.voice.tts.TextToSpeech
import eu.dalnotro.diary.voice.tts.TtsAudio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Either engine may be null, because create stores null for any engine whose construction threw.
 */
class SherpaTextToSpeech private constructor(
    private val kokoro: OfflineTts?,
    private val piper: OfflineTts?,
    private val espeakDataDir: String,
) : TextToSpeech {

    override suspend fun speak(text: String, voice: VoiceId): TtsAudio =
        withContext(Dispatchers.Default) {
            // VoiceId is matched exhaustively here, so a new VoiceId subtype needs its own branch.
            val audio: GeneratedAudio = when (voice) {
                is VoiceId.Kokoro -> {
                    val tts = kokoro ?: throw IllegalStateException("Kokoro TTS not initialized")
                    // Kokoro voices are selected by integer speaker id, so the name from
                    // VoiceRouter is translated first.
                    val sid = voiceForKokoro(voice.voiceName)
                    tts.generate(text, sid = sid, speed = 1.0f)
                }
                is VoiceId.Piper -> {
                    // The Piper speakerId is passed through unchanged as sid; VoiceRouter uses 0
                    // to 3.
                    val tts = piper ?: throw IllegalStateException("Piper TTS not initialized")
                    // Speed is the inverse of lengthScale, so APP_NARRATION's 1.08 is spoken slower.
                    tts.generate(text, sid = voice.speakerId, speed = 1f / voice.lengthScale)
                }
            }
            // The sample rate is whatever the engine reports, so callers must not assume one fixed
            // rate for both engines.
            TtsAudio(samples = audio.samples, sampleRate = audio.sampleRate)
        }

    /**
     * Maps the four English names VoiceRouter produces to ids 0 to 3. Any other name falls back to
     * 0, the same id as "af_heart", rather than failing.
     */
    private fun voiceForKokoro(name: String): Int {
        return when (name) {
            "af_heart" -> 0
            "af_bella" -> 1
            "am_michael" -> 2
            "bm_george" -> 3
            else -> 0
        }
    }

    companion object {
        /**
         * Create a SherpaTextToSpeech from a model directory.
         * Initializes both Kokoro and Piper engines; an engine that fails to
         * initialize is left unset and its voices cannot be spoken.
         */
        fun create(context: Context, modelDir: String): TextToSpeech {
            val kokoroDir = "$modelDir/kokoro"
            // This espeak data folder sits under the kokoro folder, but the Piper config uses it
            // too, so both engines depend on it.
            val espeakDataDir = "$kokoroDir/espeak-ng-data"

            // Initialize Kokoro (English)
            val kokoro = try {
                // All Kokoro files come from modelDir/kokoro, with the language fixed to "en-us".
                val kokoroConfig = OfflineTtsKokoroModelConfig(
                    model = "$kokoroDir/kokoro.onnx",
                    voices = "$kokoroDir/voices.bin",
                    tokens = "$kokoroDir/tokens.txt",
                    dataDir = espeakDataDir,
                    lexicon = "$kokoroDir/lexicon.txt",
                    lang = "en-us",
                    dictDir = "",
                    lengthScale = 1.0f,
                )
                // These arguments are positional: the Kokoro config fills the third slot, and the
                // VITS, Matcha and other slots get default configs.
                val ttsConfig = OfflineTtsConfig(
                    OfflineTtsModelConfig(
                        OfflineTtsVitsModelConfig(),
                        OfflineTtsMatchaModelConfig(),
                        kokoroConfig,
                        OfflineTtsZipVoiceModelConfig(),
                        OfflineTtsKittenModelConfig(),
                        OfflineTtsPocketModelConfig(),
                        OfflineTtsSupertonicModelConfig(),
                        1,
                        false,
                        "cpu",
                    ),
                    "",
                    "",
                    1,
                    0.0f,
                )
                // The app's AssetManager is passed along with the config. A failure here or in the
                // configs above yields null, not a thrown error.
                OfflineTts(context.assets, ttsConfig)
            } catch (e: Exception) {
                null
            }

            // Initialize Piper (Estonian)
            // Piper models are VITS for TTS, so we use OfflineTtsVitsModelConfig
            val piperModelPath = "$modelDir/piper/et_EE-news-medium.onnx"
            val piper = try {
                // The model and tokens files share the et_EE-news-medium base name under
                // modelDir/piper; the lexicon is left empty.
                val vitsConfig = OfflineTtsVitsModelConfig(
                    model = piperModelPath,
                    lexicon = "",  // Piper ONNX models don't use separate lexicon files
                    tokens = "$modelDir/piper/et_EE-news-medium.tokens",
                    dataDir = espeakDataDir,  // Reuse espeak data from Kokoro setup
                    dictDir = "",
                    noiseScale = 0.667f,
                    noiseScaleW = 0.8f,
                    lengthScale = 1.0f,
                )
                // Here the VITS config takes the first slot and the Kokoro slot gets a default
                // config, the reverse of the layout above.
                val ttsConfig = OfflineTtsConfig(
                    OfflineTtsModelConfig(
                        vitsConfig,
                        OfflineTtsMatchaModelConfig(),
                        OfflineTtsKokoroModelConfig(),
                        OfflineTtsZipVoiceModelConfig(),
                        OfflineTtsKittenModelConfig(),
                        OfflineTtsPocketModelConfig(),
                        OfflineTtsSupertonicModelConfig(),
                        1,
                        false,
                        "cpu",
                    ),
                    "",
                    "",
                    1,
                    0.0f,
                )
                OfflineTts(context.assets, ttsConfig)
            } catch (e: Exception) {
                null
            }

            // Returned even when both engines are null; speak then throws for every voice.
            return SherpaTextToSpeech(kokoro, piper, espeakDataDir)
        }
    }
}
