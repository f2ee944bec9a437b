/*
 * Wraps a sherpa-onnx offline recognizer, set up for a Whisper encoder and decoder, behind the
 * SpeechToText interface. create builds the nested config objects and the recognizer once. Each
 * transcribe call opens a fresh stream, converts the 16-bit samples to floats, decodes, reads the
 * text and releases the stream, so the shared recognizer is the only state kept between calls.
 */
package eu.dalnotro.diary.voice.sherpa

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.HomophoneReplacerConfig
import com.k2fsa.sherpa.onnx.OfflineCanaryModelConfig
import com.k2fsa.sherpa.onnx.OfflineCohereTranscribeModelConfig
import com.k2fsa.sherpa.onnx.OfflineCtcFstDecoderConfig
import com.k2fsa.sherpa.onnx.OfflineDolphinModelConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineFunAsrNanoModelConfig
import com.k2fsa.sherpa.onnx.OfflineMedAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineOmnilingualAsrCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineQwen3AsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.OfflineWenetCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.OfflineZipformerCtcModelConfig
import eu.dalnotro.diary.voice.stt.SpeechToText
import eu.dalnotro.diary.voice.stt.SttResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from create; the one recognizer is reused by
 * every call, while each call gets its own stream.
 */
class SherpaSpeechToText private constructor(
    private val recognizer: OfflineRecognizer,
) : SpeechToText {

    override suspend fun transcribe(pcm16le: ShortArray, sampleRate: Int): SttResult =
        withContext(Dispatchers.Default) {
            val stream = recognizer.createStream()
            // Scales signed 16-bit samples into [-1, 1): -32768 becomes -1.0, 16384 becomes 0.5
            // and 32767 becomes about 0.99997. An empty array gives an empty waveform.
            val floats = FloatArray(pcm16le.size) { pcm16le[it] / 32768f }
            stream.acceptWaveform(floats, sampleRate)
            recognizer.decode(stream)
            val result = recognizer.getResult(stream)
            // The result is read from the stream before it is released.
            stream.release()
            SttResult(text = result.text.trim())
        }

    companion object {
        fun create(context: Context, modelDir: String): SpeechToText {
            val whisperConfig = OfflineWhisperModelConfig(
                "$modelDir/encoder.onnx",
                "$modelDir/decoder.onnx",
                "auto",
                "transcribe",
                1,
                false,
                false,
            )
            // These arguments are positional, so the Whisper config must stay in the third slot;
            // every other model slot gets a default-constructed config.
            val modelConfig = OfflineModelConfig(
                OfflineTransducerModelConfig(),
                OfflineParaformerModelConfig(),
                whisperConfig,
                OfflineFireRedAsrModelConfig(),
                OfflineMoonshineModelConfig(),
                OfflineNemoEncDecCtcModelConfig(),
                OfflineSenseVoiceModelConfig(),
                OfflineDolphinModelConfig(),
                OfflineZipformerCtcModelConfig(),
                OfflineWenetCtcModelConfig(),
                OfflineOmnilingualAsrCtcModelConfig(),
                OfflineMedAsrCtcModelConfig(),
                OfflineFunAsrNanoModelConfig(),
                OfflineQwen3AsrModelConfig(),
                OfflineFireRedAsrCtcModelConfig(),
                OfflineCanaryModelConfig(),
                OfflineCohereTranscribeModelConfig(),
                "",
                1,
                false,
                "cpu",
                "",
                "",
                "",
            )
            // "greedy_search" selects greedy decoding; the model config goes in the second slot of
            // this positional list.
            val config = OfflineRecognizerConfig(
                FeatureConfig(),
                modelConfig,
                HomophoneReplacerConfig(),
                "greedy_search",
                4,
                "",
                1.5f,
                "",
                "",
                0.0f,
                OfflineCtcFstDecoderConfig(),
            )
            val recognizer = OfflineRecognizer(context.assets, config)
            return SherpaSpeechToText(recognizer)
        }
    }
}
