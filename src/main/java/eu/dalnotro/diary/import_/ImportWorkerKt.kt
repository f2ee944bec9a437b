/*
 * Builds the one-time request that runs ImportWorker, packing the message id and path under the
 * exact keys that ImportWorker's getters read.
 */
@file:JvmName("ImportWorkerKt")

package eu.dalnotro.diary.import_

import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf

fun opusWorkRequest(messageId: Long, path: String): OneTimeWorkRequest = OneTimeWorkRequestBuilder<ImportWorker>()
    .setInputData(
        workDataOf(
            "messageId" to messageId,
            "opusFilePath" to path,
        )
    )
    .build()
