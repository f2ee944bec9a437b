/*
 * Background WorkManager job that fetches each catalogued model into the app's private models
 * directory and reports any problems as output data.
 */
package eu.dalnotro.diary.voice

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File

/**
 * Downloads every model in [ModelCatalog.ALL]. Fails with the newline-joined reasons
 * of all rejected or failed downloads.
 */
class ModelDownloadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Models go under filesDir/models, which is app-private storage.
        val dir = File(applicationContext.filesDir, "models")
        val downloader = ModelDownloader(dir, ModelDownloader.httpsSource())
        val failures = mutableListOf<String>()
        for (entry in ModelCatalog.ALL) {
            // Downloads run one after another. A rejection or error is recorded, and the loop
            // continues.
            when (val r = downloader.download(entry)) {
                is DownloadResult.Rejected -> failures += r.reason
                is DownloadResult.Error -> failures += r.reason
                else -> {}
            }
        }
        // A single failure is enough to fail the job; already-present or downloaded entries count
        // as success.
        return if (failures.isEmpty()) Result.success()
        else Result.failure(Data.Builder().putString("failures", failures.joinToString("\n")).build())
    }
}
