// Stand-in for the sherpa-onnx speech engine (served by no registry here): the members that voice/sherpa calls.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.roundToInt

/*
 * No model runs here. Speech is the stand-in's own encoding: one sample per UTF-16 unit of the
 * text, the unit read as a signed 16-bit value and scaled to [-1, 1). Zero samples are silence.
 * The synthesizer writes text in it and the recognizer reads it back, so what one says the other
 * hears. Both need the model files their configs name, as the engine would.
 */
private const val SAMPLE_RATE = 16_000

private fun requireFiles(vararg paths: String) {
    paths.filter { it.isNotEmpty() }.forEach { path ->
        check(File(path).isFile) { "Model file not found: $path" }
    }
}

class FeatureConfig
class HomophoneReplacerConfig
class OfflineCtcFstDecoderConfig
class OfflineTransducerModelConfig
class OfflineParaformerModelConfig
class OfflineFireRedAsrModelConfig
class OfflineMoonshineModelConfig
class OfflineNemoEncDecCtcModelConfig
class OfflineSenseVoiceModelConfig
class OfflineDolphinModelConfig
class OfflineZipformerCtcModelConfig
class OfflineWenetCtcModelConfig
class OfflineOmnilingualAsrCtcModelConfig
class OfflineMedAsrCtcModelConfig
class OfflineFunAsrNanoModelConfig
class OfflineQwen3AsrModelConfig
class OfflineFireRedAsrCtcModelConfig
class OfflineCanaryModelConfig
class OfflineCohereTranscribeModelConfig

class OfflineWhisperModelConfig(
    val encoder: String = "",
    val decoder: String = "",
    language: String = "",
    task: String = "transcribe",
    tailPaddings: Int = -1,
    enableTokenTimestamps: Boolean = false,
    enableSegmentTimestamps: Boolean = false,
)

class OfflineModelConfig(
    transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    fireRedAsr: OfflineFireRedAsrModelConfig = OfflineFireRedAsrModelConfig(),
    moonshine: OfflineMoonshineModelConfig = OfflineMoonshineModelConfig(),
    nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
    senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    dolphin: OfflineDolphinModelConfig = OfflineDolphinModelConfig(),
    zipformerCtc: OfflineZipformerCtcModelConfig = OfflineZipformerCtcModelConfig(),
    wenetCtc: OfflineWenetCtcModelConfig = OfflineWenetCtcModelConfig(),
    omnilingual: OfflineOmnilingualAsrCtcModelConfig = OfflineOmnilingualAsrCtcModelConfig(),
    medAsr: OfflineMedAsrCtcModelConfig = OfflineMedAsrCtcModelConfig(),
    funAsrNano: OfflineFunAsrNanoModelConfig = OfflineFunAsrNanoModelConfig(),
    qwen3Asr: OfflineQwen3AsrModelConfig = OfflineQwen3AsrModelConfig(),
    fireRedAsrCtc: OfflineFireRedAsrCtcModelConfig = OfflineFireRedAsrCtcModelConfig(),
    canary: OfflineCanaryModelConfig = OfflineCanaryModelConfig(),
    cohereTranscribe: OfflineCohereTranscribeModelConfig = OfflineCohereTranscribeModelConfig(),
    teleSpeech: String = "",
    numThreads: Int = 1,
    debug: Boolean = false,
    provider: String = "cpu",
    modelType: String = "",
    modelingUnit: String = "",
    bpeVocab: String = "",
)

class OfflineRecognizerConfig(
    featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
    homophoneReplacer: HomophoneReplacerConfig = HomophoneReplacerConfig(),
    decodingMethod: String = "greedy_search",
    maxActivePaths: Int = 4,
    hotwordsFile: String = "",
    hotwordsScore: Float = 1.5f,
    ruleFsts: String = "",
    ruleFars: String = "",
    blankPenalty: Float = 0.0f,
    ctcFstDecoder: OfflineCtcFstDecoderConfig = OfflineCtcFstDecoderConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal val samples = ArrayList<Float>()
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples.addAll(samples.toList())
    }

    fun release() {
        samples.clear()
    }
}

class OfflineRecognizer(
    assetManager: AssetManager? = null,
    private val config: OfflineRecognizerConfig = OfflineRecognizerConfig(),
) {
    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val whisper = config.modelConfig.whisper
        requireFiles(whisper.encoder, whisper.decoder)
        stream.text = stream.samples
            .map { (it * 32768f).roundToInt() }
            .filter { it != 0 }
            .map { (it and 0xFFFF).toChar() }
            .joinToString("")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)
}

class OfflineTtsMatchaModelConfig
class OfflineTtsZipVoiceModelConfig
class OfflineTtsKittenModelConfig
class OfflineTtsPocketModelConfig
class OfflineTtsSupertonicModelConfig

class OfflineTtsVitsModelConfig(
    val model: String = "",
    lexicon: String = "",
    val tokens: String = "",
    dataDir: String = "",
    dictDir: String = "",
    noiseScale: Float = 0.667f,
    noiseScaleW: Float = 0.8f,
    lengthScale: Float = 1.0f,
)

class OfflineTtsKokoroModelConfig(
    val model: String = "",
    val voices: String = "",
    val tokens: String = "",
    dataDir: String = "",
    lexicon: String = "",
    lang: String = "",
    dictDir: String = "",
    lengthScale: Float = 1.0f,
)

class OfflineTtsModelConfig(
    val vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    matcha: OfflineTtsMatchaModelConfig = OfflineTtsMatchaModelConfig(),
    val kokoro: OfflineTtsKokoroModelConfig = OfflineTtsKokoroModelConfig(),
    zipvoice: OfflineTtsZipVoiceModelConfig = OfflineTtsZipVoiceModelConfig(),
    kitten: OfflineTtsKittenModelConfig = OfflineTtsKittenModelConfig(),
    pocket: OfflineTtsPocketModelConfig = OfflineTtsPocketModelConfig(),
    supertonic: OfflineTtsSupertonicModelConfig = OfflineTtsSupertonicModelConfig(),
    numThreads: Int = 1,
    debug: Boolean = false,
    provider: String = "cpu",
)

class OfflineTtsConfig(
    val model: OfflineTtsModelConfig = OfflineTtsModelConfig(),
    ruleFsts: String = "",
    ruleFars: String = "",
    maxNumSentences: Int = 1,
    silenceScale: Float = 0.0f,
)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(
    assetManager: AssetManager? = null,
    private val config: OfflineTtsConfig = OfflineTtsConfig(),
) {
    // sid and speed are ignored here, and the rate is fixed at 16 kHz. The library's generate
    // picks the speaker by sid, scales duration by speed and returns the model's own sample rate.
    // It also loads the model files at construction, not on each call.
    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio {
        val model = config.model
        requireFiles(model.vits.model, model.vits.tokens, model.kokoro.model, model.kokoro.voices, model.kokoro.tokens)
        return GeneratedAudio(FloatArray(text.length) { text[it].code.toShort() / 32768f }, SAMPLE_RATE)
    }
}
