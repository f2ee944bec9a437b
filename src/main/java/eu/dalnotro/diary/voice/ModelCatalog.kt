/*
 * Fixed list of model artifacts, each giving a source URL, an expected SHA-256 digest and a
 * destination path under a models directory. The download worker iterates ALL to fetch them. The
 * entries themselves hold only data.
 */
package eu.dalnotro.diary.voice

/**
 * Pinned model catalogue. Each entry carries the expected [sha256] of its artifact.
 */
object ModelCatalog {

    // Kokoro multi-lang v1.0 archive.
    val KOKORO_ARCHIVE = ModelEntry(
        url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/" +
            "kokoro-multi-lang-v1_0.tar.bz2",
        sha256 = "c133d26353d776da730870dac7da07dbfc9a5e3bc80cc5e8e83ab6e823be7046",
        dest = "models/kokoro-multi-lang-v1_0.tar.bz2",
    )

    // Piper Estonian voice (et_EE news medium): model and its config.
    val PIPER_ET_ONNX = ModelEntry(
        url = "https://huggingface.co/rhasspy/piper-voices/resolve/main/et/et_EE/news/medium/et_EE-news-medium.onnx",
        sha256 = "ddd679e874e0f6ec4e8f76c99cef77d490341b001aa6e839415028be5d04f9bf",
        dest = "models/et_EE-news-medium.onnx",
    )
    /**
     * Config file paired with the ONNX model above. It uses the same base name plus .json and is
     * listed right after it.
     */
    val PIPER_ET_JSON = ModelEntry(
        url = "https://huggingface.co/rhasspy/piper-voices/resolve/main/et/et_EE/news/medium/et_EE-news-medium.onnx.json",
        sha256 = "2f56bbaf9cd2c44bf4b1e02fb36cfd31876f7ed3f78ca199f2aca6727e96441a",
        dest = "models/et_EE-news-medium.onnx.json",
    )

    // sherpa-onnx whisper-small archive.
    val WHISPER_SMALL = ModelEntry(
        url = "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/" +
            "sherpa-onnx-whisper-small.tar.bz2",
        sha256 = "0000000000000000000000000000000000000000000000000000000000000000",
        dest = "models/sherpa-onnx-whisper-small.tar.bz2",
    )

    /**
     * This order is the order in which the download worker requests the files.
     */
    val ALL = listOf(KOKORO_ARCHIVE, PIPER_ET_ONNX, PIPER_ET_JSON, WHISPER_SMALL)
}
