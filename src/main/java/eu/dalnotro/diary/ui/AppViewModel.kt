/*
 * Builds the app's diary, settings, AI routing, memory and chat objects, and exposes them to the
 * UI as flows and fire-and-forget actions. Text chat and voice chat each get their own completer.
 * Each completer rewrites the system message with retrieved memory before handing the list to the
 * provider router. Both chat paths share `_chatLines` as the one transcript. After every change
 * they push it back into `chatController` and persist it with `saveChats`. On creation,
 * `reloadChats` loads the stored transcript into both the controller and the flow.
 */
package eu.dalnotro.diary.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.dalnotro.diary.ai.ChatMessage
import eu.dalnotro.diary.ai.OkHttpChatTransport
import eu.dalnotro.diary.ai.ProviderRouter
import eu.dalnotro.diary.ai.RouterResult
import eu.dalnotro.diary.chat.ChatController
import eu.dalnotro.diary.chat.ChatLine
import eu.dalnotro.diary.chat.Completer
import eu.dalnotro.diary.chat.EntrySink
import eu.dalnotro.diary.data.DiaryRepository
import eu.dalnotro.diary.data.db.Entry
import eu.dalnotro.diary.data.settings.SettingsStore
import eu.dalnotro.diary.memory.MemoryRetriever
import eu.dalnotro.diary.voice.AndroidAudioRecorder
import eu.dalnotro.diary.voice.AndroidRecordAudioPermissions
import eu.dalnotro.diary.voice.ModelDownloader
import eu.dalnotro.diary.voice.VoiceChatController
import eu.dalnotro.diary.voice.sherpa.SherpaSpeechToText
import eu.dalnotro.diary.voice.sherpa.SherpaTextToSpeech
import eu.dalnotro.diary.voice.stt.SpeechToText
import eu.dalnotro.diary.voice.tts.TextToSpeech
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val diaryRepository: DiaryRepository = DiaryRepository(application)
    private val settingsStore = SettingsStore(application)
    private val providerRouter: ProviderRouter = ProviderRouter(
        settings = settingsStore,
        transport = OkHttpChatTransport(),
    )

    /**
     * The single transcript both text and voice chat write to; the UI only sees the read-only view
     * below.
     */
    private val _chatLines = MutableStateFlow<List<ChatLine>>(emptyList())
    val chatLines: Flow<List<ChatLine>> = _chatLines.asStateFlow()

    /**
     * True only while a text send is running inside `sendChatMessage`; voice activity is reported
     * separately by `voiceBusy`.
     */
    private val _chatBusy = MutableStateFlow(false)
    val chatBusy: Flow<Boolean> = _chatBusy.asStateFlow()

    private val memoryRetriever = MemoryRetriever(
        repository = diaryRepository,
        whatsAppDao = diaryRepository.whatsAppMessageDao(),
    )

    /**
     * The completer injects memory into the prompt, and the sink turns controller requests into
     * diary entries whose id is returned from `diaryRepository.add`.
     */
    private val chatController = ChatController(
        completer = object : Completer {
            override suspend fun complete(messages: List<ChatMessage>): RouterResult {
                // Takes the last message whatever its role, and uses empty text when the list is
                // empty; the voice completer instead picks the last message whose role is "user".
                val userText = messages.lastOrNull()?.content ?: ""
                // Only the first system message's content is fed to memory retrieval. Every system
                // message is then replaced by that single expanded text.
                val systemText = messages.firstOrNull { it.role == "system" }?.content ?: ""
                val expandedSystem = memoryRetriever.buildMessagesWithMemory(systemText, userText)
                val modified = messages.map { msg ->
                    if (msg.role == "system") ChatMessage("system", expandedSystem) else msg
                }
                return providerRouter.complete(modified)
            }
        },
        sink = object : EntrySink {
            override suspend fun save(title: String, body: String): Long =
                diaryRepository.add(title, body)
        },
        hasKeys = { settingsStore.hasAnyKey() },
    )

    /**
     * Reads just the first emission of the stored chat records, so later database changes are not
     * followed. The controller is restored before the flow is set, so the next send continues from
     * the same history the UI shows.
     */
    suspend fun reloadChats() {
        val records = diaryRepository.chatRecordDao().observeAll().first()
        val lines = records.map {
            ChatLine(it.speaker, it.name, it.text, it.isError)
        }
        chatController.restore(lines)
        _chatLines.value = lines
    }

    init {
        // `chatController` and `diaryRepository` are already built by this point in declaration
        // order, so the launched reload can use them.
        viewModelScope.launch { reloadChats() }
    }

    suspend fun summarizeThread(thread: String): String? =
        memoryRetriever.summarizePerson(thread)

    suspend fun search(query: String): List<Entry> = diaryRepository.search(query)

    // --- API key helpers ---

    suspend fun saveOpenRouterKey1(key: String?) { settingsStore.setOpenRouterKey1(key) }
    suspend fun saveOpenRouterKey2(key: String?) { settingsStore.setOpenRouterKey2(key) }
    suspend fun saveDeepSeekKey(key: String?) { settingsStore.setDeepSeekKey(key) }

    /**
     * Only null counts as a missing key here.
     */
    fun hasOpenRouterKey1(): Boolean = settingsStore.openRouterKey1 != null
    fun hasOpenRouterKey2(): Boolean = settingsStore.openRouterKey2 != null
    fun hasDeepSeekKey(): Boolean = settingsStore.deepSeekKey != null

    suspend fun clearAllKeys() { settingsStore.clearAll() }

    // --- Onboarding ---

    // A Compose state, so the activity recomposes to the tabs as soon as onboarding is marked seen.
    private val onboardingSeen = mutableStateOf(settingsStore.hasSeenOnboarding())

    fun hasSeenOnboarding(): Boolean = onboardingSeen.value

    /**
     * The Compose state flips at once so the UI leaves onboarding immediately; writing the flag to
     * settings happens later in the background.
     */
    fun markOnboardingSeen() {
        onboardingSeen.value = true
        viewModelScope.launch { settingsStore.markOnboardingSeen() }
    }

    // --- Voice ---

    private val modelDir = application.filesDir.absolutePath + "/voice-models"
    private val voiceStt: SpeechToText = SherpaSpeechToText.create(
        context = application,
        modelDir = modelDir,
    )
    private val voiceTts: TextToSpeech = SherpaTextToSpeech.create(
        context = application,
        modelDir = modelDir,
    )
    /**
     * Writes under the same filesDir/voice-models path given to speech-to-text and text-to-speech,
     * so downloaded models land where those engines read.
     */
    private val voiceDownloader = ModelDownloader(
        destRoot = File(application.filesDir, "voice-models"),
        source = ModelDownloader.httpsSource(),
    )
    /**
     * The lambda reads `requestRecordAudio` each time it is called. A hook assigned after
     * construction is therefore used, and until then the request answers false.
     */
    private val voicePermissions = AndroidRecordAudioPermissions(
        application,
        requestRecordAudio = { requestRecordAudio() },
    )
    private val voiceRecorder = AndroidAudioRecorder()

    val voiceChatController = VoiceChatController(
        stt = voiceStt,
        tts = voiceTts,
        completer = object : Completer {
            override suspend fun complete(messages: List<ChatMessage>): RouterResult {
                val systemText = messages.firstOrNull { it.role == "system" }?.content ?: ""
                // Picks the last user message, so a trailing assistant or system message does not
                // become the memory query.
                val userText = messages.lastOrNull { it.role == "user" }?.content ?: ""
                val expandedSystem = memoryRetriever.buildMessagesWithMemory(systemText, userText)
                val modified = messages.map { msg ->
                    if (msg.role == "system") ChatMessage("system", expandedSystem) else msg
                }
                return providerRouter.complete(modified)
            }
        },
        modelDownloader = voiceDownloader,
        permissions = voicePermissions,
        recorder = voiceRecorder,
        hasKeys = { settingsStore.hasAnyKey() },
        onLine = { line ->
            viewModelScope.launch {
                // Appends the voice line to the shared transcript, for example 3 lines become 4.
                // It then restores the text controller with all 4, so typed chat continues after
                // voice turns, and saves the full list.
                _chatLines.value = _chatLines.value + line
                chatController.restore(_chatLines.value)
                diaryRepository.saveChats(_chatLines.value)
            }
        },
    )

    /**
     * Sends [text] through the chat controller in the background, then syncs the
     * controller's lines into [_chatLines], persists them and updates the busy flag.
     */
    suspend fun sendChatMessage(text: String) {
        // launch returns at once, so callers resume before send finishes. _chatBusy stays true
        // from before send starts until its lines are saved.
        viewModelScope.launch {
            _chatBusy.value = true
            chatController.send(text)
            // Copies the controller's whole list instead of appending, keeping the flow identical
            // to the controller's history before it is saved.
            _chatLines.value = chatController.lines.value
            diaryRepository.saveChats(_chatLines.value)
            _chatBusy.value = false
        }
    }

    /**
     * Wipe chat history.
     */
    fun clearChat() {
        // The controller and flow are emptied synchronously. Only the stored copy is cleared in
        // the background, so the UI shows an empty chat before persistence finishes.
        chatController.clear()
        _chatLines.value = emptyList()
        viewModelScope.launch {
            diaryRepository.saveChats(emptyList())
        }
    }

    fun addEntry(title: String, body: String) {
        viewModelScope.launch { diaryRepository.add(title, body) }
    }

    fun deleteEntry(id: Long) {
        viewModelScope.launch { diaryRepository.delete(id) }
    }

    /**
     * The three keys are saved one after another, and `onComplete` runs only after all three
     * writes return. If a save throws, the coroutine ends and `onComplete` is not called.
     */
    fun saveKeys(
        openRouterKey1: String?,
        openRouterKey2: String?,
        deepSeekKey: String?,
        onComplete: () -> Unit,
    ) {
        viewModelScope.launch {
            saveOpenRouterKey1(openRouterKey1)
            saveOpenRouterKey2(openRouterKey2)
            saveDeepSeekKey(deepSeekKey)
            onComplete()
        }
    }

    /**
     * `onComplete` runs only after `clearAllKeys` returns normally.
     */
    fun clearKeys(onComplete: () -> Unit) {
        viewModelScope.launch {
            clearAllKeys()
            onComplete()
        }
    }

    /**
     * Start the press-and-hold voice flow in the background. The controller coordinates
     * mic permission, model download, and recording; state surfaces via [voiceStatus].
     */
    suspend fun speakVoice() {
        // `launch` returns at once, so this suspend function resumes its caller before recording
        // or any reply has finished.
        viewModelScope.launch { voiceChatController.speak() }
    }

    /**
     * Stop the press-and-hold recording.
     */
    fun stopVoiceRecording() {
        // Called directly, not launched, so the stop request reaches the controller on the
        // caller's thread right away.
        voiceChatController.stopRecording()
    }

    /** Hook that asks for the record-audio permission; answers false until it is set. */
    var requestRecordAudio: () -> Boolean = { false }

    /**
     * These pass the voice controller's flows through unchanged; `voiceReady` stays a `StateFlow`
     * so callers can read its current value.
     */
    val voiceBusy: Flow<Boolean> = voiceChatController.busy
    val voiceStatus: Flow<VoiceChatController.VoiceStatus> = voiceChatController.status
    val voiceReady: StateFlow<Boolean> = voiceChatController.voiceReady

    /**
     * A live flow of all diary entries; entries added through chat or `addEntry` should show up
     * here once the repository stores them.
     */
    val entries: Flow<List<Entry>> = diaryRepository.observeAll()

    /** Flow of voice error messages, null when no error. */
    val voiceError: Flow<String?> =
        voiceChatController.status.map { status ->
            if (status is VoiceChatController.VoiceStatus.Error) status.message else null
        }
}
