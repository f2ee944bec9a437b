/*
 * Transcribes one imported voice message as a WorkManager job. It reads the message id and audio
 * path from input data, opens the diary database, and uses either the injected speech engine or
 * one built from model files on disk. It then records the row's transcription as pending,
 * transcribed or failed.
 */
package eu.dalnotro.diary.import_

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import eu.dalnotro.diary.data.db.DbKeyProvider
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.voice.sherpa.SherpaSpeechToText
import eu.dalnotro.diary.voice.stt.SpeechToText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ImportWorker @JvmOverloads constructor(
    context: Context,
    params: WorkerParameters,
    private val stt: SpeechToText? = null,
    private val databaseFactory: (Context) -> DiaryDatabase = { ctx ->
        DiaryDatabase.build(ctx, DbKeyProvider(ctx).getOrCreatePassphrase())
    },
    private val decoder: (String) -> ShortArray = OpusDecoder::decode,
) : CoroutineWorker(context, params) {

    private val messageId: Long
        get() = inputData.getLong("messageId", -1L)
    private val opusFilePath: String
        get() = inputData.getString("opusFilePath") ?: ""

    override suspend fun doWork(): Result {
        // -1 and the empty string are the getters' fallbacks for absent keys, so missing input
        // fails here before the database is opened.
        if (messageId == -1L || opusFilePath.isEmpty()) {
            return Result.failure(
                Data.Builder().putString("error", "missing messageId or opusFilePath").build()
            )
        }

        val file = File(opusFilePath)
        if (!file.exists()) {
            return Result.failure(
                Data.Builder().putString("error", "opus file not found: $opusFilePath").build()
            )
        }

        val db = databaseFactory(applicationContext)
        val modelsDir = File(applicationContext.filesDir, "voice-models")
        // runCatching maps any exception from the file checks or engine creation to null, so a
        // broken model setup yields pending rather than failed.
        val engine: SpeechToText? = stt ?: runCatching {
            val encoderWired = File(modelsDir, "encoder.onnx").exists() &&
                File(modelsDir, "decoder.onnx").exists()
            if (encoderWired) {
                SherpaSpeechToText.create(applicationContext, modelsDir.absolutePath)
            } else null
        }.getOrNull()

        // A missing engine is not an error: the row is left as pending and the job succeeds.
        if (engine == null) {
            db.whatsAppMessageDao().updateTranscription(messageId, "pending", null)
            return Result.success(Data.Builder().putString("status", "pending").build())
        }

        return try {
            // Decoding and transcription are CPU-bound, so they run on Dispatchers.Default; the
            // 16_000 passed to the engine assumes the decoder outputs 16 kHz, as
            // OpusDecoder.decode does.
            val transcription = withContext(Dispatchers.Default) {
                val samples = decoder(opusFilePath)
                require(samples.isNotEmpty()) { "Audio contains no samples" }
                engine.transcribe(samples, 16_000)
            }
            db.whatsAppMessageDao().updateTranscription(messageId, "transcribed", transcription.text)
            Result.success(Data.Builder().putString("status", "transcribed").build())
        } catch (e: Exception) {
            // Both empty audio, caught by the require above, and any decode or engine exception
            // land here and mark the row failed.
            db.whatsAppMessageDao().updateTranscription(messageId, "failed", null)
            Result.failure(
                Data.Builder().putString("error", e.message ?: "transcription failed").build()
            )
        }
    }
}

/**
 * Builds the one-time request that runs ImportWorker, packing the message id and path under the
 * exact keys that ImportWorker's getters read.
 */
fun opusWorkRequest(messageId: Long, path: String): OneTimeWorkRequest = OneTimeWorkRequestBuilder<ImportWorker>()
    .setInputData(
        workDataOf(
            "messageId" to messageId,
            "opusFilePath" to path,
        )
    )
    .build()
