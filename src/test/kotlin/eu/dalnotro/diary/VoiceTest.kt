package eu.dalnotro.diary

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import eu.dalnotro.diary.ai.RouterResult
import eu.dalnotro.diary.chat.ChatLine
import eu.dalnotro.diary.chat.Completer
import eu.dalnotro.diary.ui.AppViewModel
import eu.dalnotro.diary.voice.AndroidAudioRecorder
import eu.dalnotro.diary.voice.AndroidRecordAudioPermissions
import eu.dalnotro.diary.voice.DownloadResult
import eu.dalnotro.diary.voice.ModelCatalog
import eu.dalnotro.diary.voice.ModelDownloadWorker
import eu.dalnotro.diary.voice.ModelDownloader
import eu.dalnotro.diary.voice.ModelEntry
import eu.dalnotro.diary.voice.VoiceChatController
import eu.dalnotro.diary.voice.VoiceId
import eu.dalnotro.diary.voice.sherpa.SherpaSpeechToText
import eu.dalnotro.diary.voice.sherpa.SherpaTextToSpeech
import eu.dalnotro.diary.voice.tts.TextToSpeech
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(AndroidJUnit4::class)
class VoiceTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * onboarded() is the outer rule, so onboarding is marked seen before the compose rule launches
     * MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(onboarded()).around(compose)

    private val modelDir = File(app().filesDir, "voice-models")
    /**
     * Filled by onLine in every controller() built here. The second test clears it between its two
     * phases so that single() sees only the new line.
     */
    private val lines = mutableListOf<ChatLine>()

    /** A downloader whose catalogue entries are all in place already. */
    private val present = object : ModelDownloader(modelDir, { error("nothing is fetched") }) {
        // Never calls the fetch lambda given to the constructor, which throws, so any real fetch
        // would fail the test.
        override suspend fun download(entry: ModelEntry): DownloadResult = DownloadResult.AlreadyPresent
    }

    private fun controller(
        tts: TextToSpeech = SherpaTextToSpeech.create(app(), modelDir.path),
        downloader: ModelDownloader = present,
        completer: Completer = Completer { messages -> RouterResult.Success("Vastus: ${messages.last().content}") },
    ) = VoiceChatController(
        stt = SherpaSpeechToText.create(app(), modelDir.path),
        tts = tts,
        completer = completer,
        modelDownloader = downloader,
        permissions = AndroidRecordAudioPermissions(app()) { false },
        recorder = AndroidAudioRecorder(),
        hasKeys = { true },
        onLine = { lines += it },
    )

    @Test
    fun spokenEstonianIsHeardAnsweredByTwoFriendsAndTheRepliesArePlayed() {
        listOf("encoder.onnx", "decoder.onnx", "piper/et_EE-news-medium.onnx", "piper/et_EE-news-medium.tokens")
            .forEach { File(modelDir, it).apply { parentFile!!.mkdirs() }.writeText("model") }
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val spoken = "Tere, kuidas läheb?"
        val heard = AtomicBoolean(false)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                // The stand-in engine's encoding: one sample per UTF-16 unit, then silence.
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    data.fill(0, offset, offset + size)
                    if (!heard.get()) spoken.forEachIndexed { i, c -> data[offset + i] = c.code.toShort() }
                    heard.set(true)
                    return size
                }
            }
        }
        var played = 0
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size }
        val voices = mutableListOf<VoiceId>()
        val sherpa = SherpaTextToSpeech.create(app(), modelDir.path)
        val tts = object : TextToSpeech {
            override suspend fun speak(text: String, voice: VoiceId) = sherpa.speak(text, voice).also { voices += voice }
        }
        val voice = controller(tts = tts)
        runBlocking {
            // speak() runs on Default so that this coroutine can wait for the first buffer and
            // then end the recording. join() then waits for speak() to return.
            val run = launch(Dispatchers.Default) { voice.speak() }
            while (!heard.get()) delay(10)
            voice.stopRecording()
            run.join()
        }
        assertEquals(
            listOf("me" to spoken, "reader" to "Vastus: $spoken", "skeptic" to "Vastus: $spoken"),
            lines.map { it.speaker to it.text },
        )
        // The wrapper records the voice of each speak call: Piper speaker 0 for the first reply
        // and 1 for the second.
        assertEquals(listOf(VoiceId.Piper(speakerId = 0), VoiceId.Piper(speakerId = 1)), voices)
        // The reply "Vastus: Tere, kuidas läheb?" is 27 UTF-16 units, so it gives 27 samples. At 4
        // bytes per sample, the two replies give 2 × 27 × 4 = 216 bytes.
        assertEquals(2 * "Vastus: $spoken".length * 4, played)
    }

    @Test
    fun aDeniedPermissionOrARejectedDownloadStopsWithItsLine() {
        // No RECORD_AUDIO is granted in this test, so speak() stops at the permission check with a
        // single line.
        val voice = controller()
        runBlocking { voice.speak() }
        assertEquals("Microphone permission denied. Voice input is unavailable.", lines.single().text)

        lines.clear()
        // Serves bytes that cannot match the catalogue hashes, so the download is rejected and the
        // status keeps the mismatch message.
        val rejecting = ModelDownloader(modelDir) { "wrong bytes".toByteArray() }
        val notReady = controller(downloader = rejecting)
        runBlocking { notReady.speak() }
        assertEquals("Voice models not ready. Cannot record voice input.", lines.single().text)
        val status = notReady.status.value as VoiceChatController.VoiceStatus.Error
        assertTrue(status.message, status.message.startsWith("SHA-256 mismatch"))
    }

    @Test
    fun theMicOnThisMachineShowsTheDownloadFailureAndTheNotReadyLine() {
        // Waits out the view model's first chat load, which would otherwise replace the new line.
        runBlocking { ViewModelProvider(compose.activity)[AppViewModel::class.java].reloadChats() }
        compose.onNodeWithText("Chat").performClick()
        compose.onNodeWithContentDescription("Hold to record voice message").performClick()
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Voice models not ready. Cannot record voice input.").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("download failed:", substring = true).assertExists()
    }

    @Test
    fun modelDownloaderKeepsAGoodFileRejectsAWrongHashAndWritesGoodBytes() = runBlocking {
        val good = "model bytes".toByteArray()
        // Lower-case hex with two digits per byte, which gives 64 characters for a SHA-256 digest.
        val sha = MessageDigest.getInstance("SHA-256").digest(good).joinToString("") { "%02x".format(it) }
        val entry = ModelEntry(url = "https://example.invalid/m.onnx", sha256 = sha, dest = "models/m.onnx")
        val dest = File(modelDir, "models/m.onnx")
        var served = "old bytes".toByteArray()
        var fetches = 0
        // The lambda reads served when it is called, so reassigning served changes later fetches.
        // fetches counts each call.
        val downloader = ModelDownloader(modelDir) { fetches++; served }

        dest.parentFile!!.mkdirs()
        dest.writeBytes(served)
        // An existing file with the wrong hash is fetched again. The fetched old bytes fail the
        // check too, so the result is Rejected and the file is left as it was.
        assertTrue(downloader.download(entry) is DownloadResult.Rejected)
        assertArrayEquals("old bytes".toByteArray(), dest.readBytes())

        served = good
        assertEquals(DownloadResult.Downloaded(entry), downloader.download(entry))
        assertArrayEquals(good, dest.readBytes())
        assertEquals(DownloadResult.AlreadyPresent, downloader.download(entry))
        // Two fetches: one for the rejected download and one for the written one. The third call
        // found the good file and fetched nothing.
        assertEquals(2, fetches)
    }

    @Test
    fun modelDownloadWorkerWithoutNetworkFailsListingEachEntry() {
        val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>().build()
        val workManager = WorkManager.getInstance(app())
        workManager.enqueue(request)
        // Polls for up to 30 seconds, idling the main looper between checks, until the work
        // reaches a finished state.
        waitFor(30_000) { workManager.getWorkInfoById(request.id).get()!!.state.isFinished }
        val info = workManager.getWorkInfoById(request.id).get()!!
        assertEquals(WorkInfo.State.FAILED, info.state)
        val failures = info.outputData.getString("failures")!!.lines()
        // "failures" holds one entry per line, so its line count must equal the catalogue size.
        assertEquals(ModelCatalog.ALL.size, failures.size)
        assertTrue(failures.all { it.startsWith("download failed:") })
    }
}
