/*
 * Checks the settings screen's two kinds of state. API keys typed on screen must reach the
 * settings store and the status lines, and clearing must empty the store. An encrypted export
 * written through the document picker must restore entries, chat messages with their audio, and
 * chat history into an emptied database. The pick helper answers whichever picker a button
 * started, and every check reads back through fresh DAO handles after waiting for the screen.
 */
package eu.dalnotro.diary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dalnotro.diary.backup.EncryptedBackupManager
import eu.dalnotro.diary.chat.ChatLine
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.data.settings.SettingsStore
import eu.dalnotro.diary.import_.ParsedMessage
import eu.dalnotro.diary.import_.ParsedThread
import eu.dalnotro.diary.ui.AppViewModel
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(onboarded()).around(compose)

    private fun db() = DiaryDatabase.build(app(), null)

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the document picker that [button] opens with [file]. */
    private fun pick(button: String, file: File) {
        click(button)
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun keysSavedAndClearedOnTheScreenReachTheStore() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("OpenRouter key 1").performTextInput("key-one")
        compose.onNodeWithText("DeepSeek key").performTextInput("key-three")
        click("Save")
        waitForText("Saved")
        val store = SettingsStore(app())
        assertEquals("key-one", store.openRouterKey1)
        // The second key field was left empty, so the store holds null for it, and the status
        // lines show set and not set to match.
        assertNull(store.openRouterKey2)
        assertEquals("key-three", store.deepSeekKey)
        compose.onNodeWithText("OpenRouter key 1: set").assertExists()
        compose.onNodeWithText("OpenRouter key 2: not set").assertExists()

        click("Clear")
        waitForText("All keys cleared")
        // Clear removes every key, not only those typed in this test.
        assertEquals(false, store.hasAnyKey())
        compose.onNodeWithText("DeepSeek key: not set").assertExists()
    }

    @Test
    fun anExportRestoredIntoAnEmptiedDatabaseBringsEverythingBackAndAWrongFileChangesNothing() {
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // The imported message refers to this audio file, so the backup must carry the file's
        // bytes, not just its path.
        val audio = File(app().filesDir, "note.opus").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val chat = listOf(ChatLine("me", "Me", "Long walk"), ChatLine("reader", "Reader", "Lovely"))
        runBlocking {
            vm.diaryRepository.add("Morning", "Coffee with Anna")
            vm.diaryRepository.saveImport(listOf(ParsedThread("Anna", listOf(ParsedMessage("Anna", 1_000L, "voice", opusFileName = audio.path)))))
            vm.diaryRepository.saveChats(chat)
        }
        val entry = runBlocking { db().entryDao().getAll().single() }

        compose.onNodeWithText("Settings").performClick()
        val backup = File(app().cacheDir, "diary-backup.bin")
        pick("Export", backup)
        waitForText("Backup done")

        // Empties each table the backup covers, and the file is deleted after this block, so
        // anything seen afterwards can only come from the restore.
        runBlocking {
            db().entryDao().deleteById(entry.id)
            db().whatsAppMessageDao().deleteThread("Anna")
            db().chatRecordDao().clear()
            // Reloads the view model's chat list so it is empty before the restore; the later wait
            // can then pass only once the restore refills it.
            vm.reloadChats()
        }
        audio.delete()
        pick("Restore", backup)
        compose.onNodeWithText("Confirm restore").performClick()
        @Suppress("UNCHECKED_CAST")
        waitFor { (vm.chatLines as StateFlow<List<ChatLine>>).value == chat }

        val restored = runBlocking { db().entryDao().getAll().single() }
        // The restored entry matches the original in every field except its id.
        assertEquals(entry.copy(id = restored.id), restored)
        val message = runBlocking { db().whatsAppMessageDao().getThread("Anna").single() }
        // The audio comes back at a new path, yet with the original four bytes.
        assertNotEquals(audio.path, message.opusFilePath)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(message.opusFilePath!!).readBytes())

        val wrong = File(app().cacheDir, "not-a-backup.bin").apply { writeText("hello, not a backup at all") }
        // A file that is not a backup fails with this message and leaves the restored entry as the
        // only one.
        val result = runBlocking { EncryptedBackupManager(app()).importFromUri(Uri.fromFile(wrong)) }
        assertEquals("Backup could not be verified or restored", result.message())
        assertEquals(1, runBlocking { db().entryDao().getAll().size })
    }
}
