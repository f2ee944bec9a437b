/*
 * Exercises chat and audio import from start to end. A file chosen through the settings screen's
 * document picker is parsed, stored in one thread and summarized on screen, and voice notes and
 * picked audio are copied into app storage, stored as pending and queued for transcription. The
 * import worker is then run directly against registered media tracks to check its pending,
 * transcribed and failed outcomes. The decoder is checked for channel mixing and rate reduction.
 * Each test acts through the UI or a top-level function, then reads rows back through a freshly
 * built DAO.
 */
package eu.dalnotro.diary

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.import_.ImportWorker
import eu.dalnotro.diary.import_.OpusDecoder
import eu.dalnotro.diary.import_.ParsedMessage
import eu.dalnotro.diary.import_.ParsedThread
import eu.dalnotro.diary.import_.WhatsAppParser
import eu.dalnotro.diary.ui.AppViewModel
import eu.dalnotro.diary.ui.parseDocumentThreads
import eu.dalnotro.diary.ui.pickAudioImport
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ImportTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(onboarded()).around(compose)

    private fun dao() = DiaryDatabase.build(app(), null).whatsAppMessageDao()
    private fun viewModel() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private fun file(name: String) = File(app().cacheDir, name)

    /**
     * Opens Settings and taps the import button, then answers the document picker that tap started
     * with RESULT_OK and the file's URI, as if the user had chosen it.
     */
    private fun importOnScreen(file: File) {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Import WhatsApp chat").performScrollTo().performClick()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** PCM 16-bit little-endian, as a stand-in codec passes it through. */
    private fun pcm(vararg samples: Int): ByteArray =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { samples.forEach { putShort(it.toShort()) } }.array()

    /** Registers [path] as an Opus track whose stand-in codec hands its bytes on as PCM. */
    private fun opusTrack(path: String, sampleRate: Int, channels: Int, bytes: ByteArray) {
        // The same bytes are written to disk, registered as the extractor's track for that path,
        // and set as what the decoder copies from input to output, so decoding the path yields
        // those samples unchanged.
        File(path).writeBytes(bytes)
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(path),
            MediaFormat.createAudioFormat("audio/opus", sampleRate, channels),
            bytes,
        )
        ShadowMediaCodec.addDecoder(
            "audio/opus",
            ShadowMediaCodec.CodecConfig(bytes.size, bytes.size) { input, output -> output.put(input) },
        )
    }

    /**
     * Calls doWork on a worker built directly with the two input keys, so its result and its
     * effect on the row can be checked without WorkManager scheduling.
     */
    private fun runImportWorker(messageId: Long, path: String) = runBlocking {
        TestListenableWorkerBuilder<ImportWorker>(app())
            .setInputData(workDataOf("messageId" to messageId, "opusFilePath" to path))
            .build()
            .doWork()
    }

    private fun status(id: Long) = runBlocking { dao().getAllMessages().single { it.id == id } }

    @Test
    fun aTextExportBetweenTwoPeopleIsStoredAndSummarizedAgainAfterALongerExport() {
        val chat = file("chat.txt").apply {
            writeText("12/03/2024, 09:15 - Anna: Morning coffee?\n12/03/2024, 09:16 - Ben: Sure, usual place\n12/03/2024, 09:20 - Anna: See you there\n")
        }
        importOnScreen(chat)
        // Three lines become three rows, and the summary on screen counts two messages from the
        // first speaker and one from the second.
        waitForText("WhatsApp import: 3 messages")
        waitForText("By person: Anna: 2, Ben: 1")
        val stored = runBlocking { dao().getThread("WhatsApp import") }
        assertEquals(listOf("Morning coffee?", "Sure, usual place", "See you there"), stored.map { it.messageText })
        assertTrue(stored.all { it.transcriptionStatus == "completed" })

        // A longer export of the same chat adds to the stored thread; the summary counts it all.
        chat.appendText("12/03/2024, 09:21 - Ben: On my way\n")
        importOnScreen(chat)
        waitForText("WhatsApp import: 4 messages")
        // The second import stores all four lines again, not only the new one, so the thread now
        // holds 3 + 4 = 7 rows.
        waitForText("Thread 'WhatsApp import': 7 messages")
    }

    @Test
    fun timestampsWithSecondsAreReadDayFirstAndInTwelveHourForm() {
        // The first line carries seconds in 24-hour form and the second carries seconds with a PM
        // suffix; both must parse into one thread.
        val thread = WhatsAppParser().parseTxt("25/03/2024, 21:05:09 - Anna: Late\n03/12/2024, 9:05:09 PM - Ben: Night\n", "chat").single()
        // Ben's line is March 12th, so it sorts before Anna's March 25th.
        assertEquals(listOf("Ben" to "Night", "Anna" to "Late"), thread.messages.map { it.person to it.messageText })
    }

    @Test
    fun aFileWithoutMessagesShowsTheErrorAndStoresNothing() {
        importOnScreen(file("notes.txt").apply { writeText("just some notes\nno chat here\n") })
        waitForText("No WhatsApp messages found in this file")
        assertEquals(0, runBlocking { dao().getAllMessages().size })
    }

    @Test
    fun aZipExportExtractsItsVoiceNoteStoresItPendingAndQueuesTranscription() {
        val zip = file("export.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("chat.txt"))
            // The chat line names the attachment, and the next archive entry carries that file's
            // bytes, which the import must copy out of the archive.
            out.write("12/03/2024, 09:15 - Anna: PTT-0001.opus (file attached)\n".toByteArray())
            out.putNextEntry(ZipEntry("PTT-0001.opus"))
            out.write(byteArrayOf(9, 8, 7))
        }
        // Passes the file's first bytes along with its URI; the call returns the parsed threads
        // and also stores them.
        val threads = runBlocking { parseDocumentThreads(app(), Uri.fromFile(zip), "PK\u0003\u0004".toByteArray(), viewModel()) }
        assertEquals("WhatsApp import", threads.single().threadId)
        val row = runBlocking { dao().getThread("WhatsApp import").single() }
        assertArrayEquals(byteArrayOf(9, 8, 7), File(row.opusFilePath!!).readBytes())
        assertEquals("pending", row.transcriptionStatus)
        // Exactly one transcription job is queued, found by the worker class name used as its tag.
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosByTag(ImportWorker::class.java.name).get().size)
    }

    @Test
    fun pickedAudioFilesAreCopiedStoredAndQueued() {
        val picked = file("walk.ogg").apply { writeBytes(byteArrayOf(5, 6)) }
        val error = mutableStateOf<String?>(null)
        runBlocking { pickAudioImport(mutableStateOf(false), error, viewModel(), listOf(Uri.fromFile(picked)), app()) }
        assertEquals(null, error.value)
        val row = runBlocking { dao().getThread("Imported audio").single() }
        // Picked audio has no chat text, so its file name becomes the message text in a thread of
        // its own.
        assertEquals("walk.ogg", row.messageText)
        assertEquals("pending", row.transcriptionStatus)
        assertArrayEquals(byteArrayOf(5, 6), File(row.opusFilePath!!).readBytes())
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosByTag(ImportWorker::class.java.name).get().size)
    }

    @Test
    fun importWorkerTranscribesWithModelsLeavesPendingWithoutAndFailsOnBadAudio() {
        val path = File(app().filesDir, "note.opus").path
        val id = runBlocking {
            viewModel().diaryRepository.saveImport(listOf(ParsedThread("Anna", listOf(ParsedMessage("Anna", 1L, "note", opusFileName = null)))))
            dao().getAllMessages().single().id
        }
        // The stand-in engine hears text as one sample per UTF-16 unit.
        opusTrack(path, 16_000, 1, pcm(*"Tere".map { it.code }.toIntArray()))
        // Without model files the worker still succeeds but leaves the row pending.
        assertTrue(runImportWorker(id, path) is ListenableWorker.Result.Success)
        assertEquals("pending", status(id).transcriptionStatus)

        // Creating encoder and decoder files in the models folder is enough for this run to turn
        // the samples back into the word.
        val models = File(app().filesDir, "voice-models").apply { mkdirs() }
        File(models, "encoder.onnx").writeText("model")
        File(models, "decoder.onnx").writeText("model")
        assertTrue(runImportWorker(id, path) is ListenableWorker.Result.Success)
        assertEquals("transcribed", status(id).transcriptionStatus)
        assertEquals("Tere", status(id).transcriptionText)

        val noAudio = File(app().filesDir, "broken.opus").apply { writeText("not audio") }
        // A file holding plain text instead of registered audio makes the worker return Failure
        // and mark the row failed.
        assertTrue(runImportWorker(id, noAudio.path) is ListenableWorker.Result.Failure)
        assertEquals("failed", status(id).transcriptionStatus)
    }

    @Test
    fun opusDecoderMixesStereo48kHzDownToMono16kHz() {
        val path = File(app().filesDir, "stereo.opus").path
        // Six stereo frames at 48 kHz become two mono samples: frames 0 and 3, each channel pair averaged.
        opusTrack(path, 48_000, 2, pcm(1000, -2001, 5, 5, 7, 7, 300, 100, 9, 9, 11, 11))
        // Going from 48 kHz to 16 kHz keeps every third frame: frame 0 averages 1000 and -2001 to
        // -500 after truncation, and frame 3 averages 300 and 100 to 200.
        assertArrayEquals(shortArrayOf(-500, 200), OpusDecoder.decode(path))
    }
}
