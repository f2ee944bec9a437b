/*
 * Turns one spoken utterance into replies from AI friends. speak() refuses to start while a call
 * is running, makes sure every catalog model is present through ensureVoiceReady, gets microphone
 * permission, records PCM16 audio and transcribes it. It then posts the transcript and asks each
 * chosen friend's completer in turn, playing each reply through TTS before posting it. busy,
 * voiceReady and status are exposed to observers as read-only StateFlows. lastSpeakers persists
 * between calls and is passed to FriendPolicy, and clear() resets it.
 */
package eu.dalnotro.diary.voice

import eu.dalnotro.diary.ai.ChatMessage
import eu.dalnotro.diary.ai.Friend
import eu.dalnotro.diary.ai.FriendPolicy
import eu.dalnotro.diary.ai.Friends
import eu.dalnotro.diary.ai.RouterResult
import eu.dalnotro.diary.chat.ChatLine
import eu.dalnotro.diary.chat.Completer
import eu.dalnotro.diary.voice.stt.SpeechToText
import eu.dalnotro.diary.voice.tts.TextToSpeech
import eu.dalnotro.diary.voice.tts.playTtsAudio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Voice chat controller for the AI companion.
 *
 * - Records the user's voice
 * - Transcribes it with STT
 * - Asks the chosen friends for replies
 * - Speaks each reply with a voice picked per friend and language
 */
class VoiceChatController(
    private val stt: SpeechToText,
    private val tts: TextToSpeech,
    private val completer: Completer,
    private val modelDownloader: ModelDownloader,
    private val permissions: RecordAudioPermissions,
    private val recorder: AudioRecorder,
    private val hasKeys: () -> Boolean,
    private val onLine: (ChatLine) -> Unit,
) {
    /**
     * Constructor overload taking a plain function as the completer.
     */
    constructor(
        stt: SpeechToText,
        tts: TextToSpeech,
        completer: (List<ChatMessage>) -> RouterResult,
        modelDownloader: ModelDownloader,
        permissions: RecordAudioPermissions,
        recorder: AudioRecorder,
        hasKeys: () -> Boolean,
        onLine: (ChatLine) -> Unit,
    ) : this(stt, tts, object : Completer { override suspend fun complete(messages: List<ChatMessage>): RouterResult = completer(messages) }, modelDownloader, permissions, recorder, hasKeys, onLine)

    /**
     * True for the whole of a speak() call and reset in its finally block, so a second call made
     * while one runs returns at once and does nothing.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Becomes true only when every catalog entry is downloaded or already present. A rejection or
     * error sets it false, so the next speak() tries the downloads again.
     */
    private val _voiceReady = MutableStateFlow(false)
    val voiceReady: StateFlow<Boolean> = _voiceReady.asStateFlow()

    private val _status = MutableStateFlow<VoiceStatus>(VoiceStatus.Idle)
    val status: StateFlow<VoiceStatus> = _status.asStateFlow()

    /**
     * Holds at most the two most recent friend ids, oldest first. It is trimmed after each
     * successful reply.
     */
    private val lastSpeakers: MutableList<String> = mutableListOf()

    sealed class VoiceStatus {
        object Idle : VoiceStatus()
        data class Downloading(val progress: Float) : VoiceStatus()
        data class Error(val message: String) : VoiceStatus()
        object Ready : VoiceStatus()
    }

    suspend fun ensureVoiceReady(): Boolean {
        // Progress starts at 0 and rises by 1/total per model, so three entries read 0, 0.33, 0.67
        // and then 1.0. With an empty catalog the loop never runs and the method returns true
        // without dividing.
        _status.value = VoiceStatus.Downloading(0f)
        val total = ModelCatalog.ALL.size
        var done = 0
        for (entry in ModelCatalog.ALL) {
            // Stops at the first entry that fails, so later entries are not attempted. The
            // downloader's reason is shown as the error status.
            when (val result = modelDownloader.download(entry)) {
                is DownloadResult.Downloaded, is DownloadResult.AlreadyPresent -> {
                    done++
                    _status.value = VoiceStatus.Downloading(done.toFloat() / total)
                }
                is DownloadResult.Rejected -> {
                    _status.value = VoiceStatus.Error(result.reason)
                    _voiceReady.value = false
                    return false
                }
                is DownloadResult.Error -> {
                    _status.value = VoiceStatus.Error(result.reason)
                    _voiceReady.value = false
                    return false
                }
            }
        }
        _voiceReady.value = true
        _status.value = VoiceStatus.Ready
        return true
    }

    /**
     * Main voice flow: record user voice → transcribe → get AI response → speak.
     */
    suspend fun speak() {
        if (_busy.value) return
        _busy.value = true
        try {
            // Step 1: Ensure voice models are ready (auto-download if needed)
            if (!_voiceReady.value) {
                val ready = ensureVoiceReady()
                if (!ready) {
                    onLine(ChatLine("error", "Error", "Voice models not ready. Cannot record voice input.", isError = true))
                    // A return inside the try block still runs the finally block, which clears
                    // busy.
                    return
                }
            }

            // Step 2: Request microphone permission
            if (!permissions.hasRecordAudio) {
                val granted = permissions.requestRecordAudio()
                if (!granted) {
                    onLine(ChatLine("error", "Error", "Microphone permission denied. Voice input is unavailable.", isError = true))
                    _status.value = VoiceStatus.Error("Microphone permission denied")
                    return
                }
            }

            _status.value = VoiceStatus.Downloading(1f) // Temporarily show as working

            // Step 3: Record audio as PCM16 samples
            val audio = recorder.recordPcm16()
            _status.value = VoiceStatus.Ready

            // An empty recording ends the call silently, with no chat line and the status left as
            // Ready.
            if (audio.isEmpty()) return

            // Step 4: Transcribe at 16 kHz; a blank transcript aborts
            val transcription = stt.transcribe(audio, sampleRate = 16000)
            val transcriptText = transcription.text.trim()
            // A blank transcript also ends the call without posting anything.
            if (transcriptText.isBlank()) {
                return
            }

            // Step 5: Record user utterance to conversation history
            onLine(ChatLine("me", "Me", transcriptText))

            // Step 6: AI completion and TTS
            val selected = FriendPolicy.choose(transcriptText, lastSpeakers)
            // At this point the user's line has already been posted. If the policy picks nobody,
            // the utterance is kept but no friend replies.
            if (selected.isEmpty()) return

            // The key check runs after the transcript is posted, so the utterance is saved even
            // when no key is set.
            if (!hasKeys()) {
                onLine(ChatLine("error", "Error", "Saved to your diary. Add an API key in Settings to hear from friends.", isError = true))
                return
            }

            for (friend in selected) {
                // Determine voice language from the transcript text
                val language = VoiceRouter.languageFor(transcriptText)
                val voiceName = VoiceRouter.voiceFor(friendToSpeaker(friend), language)

                val messages = buildMessages(friend, transcriptText)
                when (val result = completer.complete(messages)) {
                    is RouterResult.Success -> {
                        // Speak with selected voice
                        withContext(Dispatchers.Default) {
                            // The chat line is posted only after the speech has played, so text
                            // and audio appear in that order.
                            playTtsAudio(tts.speak(result.text, voiceName))
                        }
                        onLine(ChatLine(friend.id, friend.name, result.text))
                        lastSpeakers.add(friend.id)
                        // Keeps a window of two. After replies from friends A, B and C in turn,
                        // the list is [B, C].
                        if (lastSpeakers.size > 2) lastSpeakers.removeAt(0)
                    }
                    is RouterResult.Failure -> {
                        // A failure skips the remaining friends. Replies already spoken and posted
                        // stay, and the failed friend is not added to lastSpeakers.
                        onLine(ChatLine("error", "Error", "Offline or no key: ${result.reason}", isError = true))
                        return
                    }
                }
            }
        } finally {
            _busy.value = false
        }
    }

    /**
     * Matches on friend id, and any id not listed falls back to the narration voice.
     */
    private fun friendToSpeaker(friend: Friend): Speaker = when (friend.id) {
        Friends.READER.id -> Speaker.READER
        Friends.SKEPTIC.id -> Speaker.SKEPTIC
        Friends.SCOUT.id -> Speaker.SCOUT
        else -> Speaker.APP_NARRATION
    }

    /**
     * Each completion sees only the friend's system prompt and the current transcript. Earlier
     * chat lines and other friends' replies in the same call are not included.
     */
    private fun buildMessages(friend: Friend, userText: String): List<ChatMessage> = listOf(
        ChatMessage("system", friend.systemPrompt),
        ChatMessage("user", userText),
    )

    /**
     * Empties the speaker history so the next FriendPolicy.choose call gets no recent speakers.
     * busy, status and voiceReady are left unchanged.
     */
    fun clear() {
        lastSpeakers.clear()
    }

    /**
     * Stop the current audio recording.
     */
    fun stopRecording() {
        recorder.stop()
    }
}
