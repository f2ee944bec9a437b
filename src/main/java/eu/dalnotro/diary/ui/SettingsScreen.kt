/*
 * Holds all settings state in remembered Compose values and wires each section to a system
 * document picker. Export writes the encrypted backup to a created document. Restore stores the
 * picked URI and asks for confirmation before ImportBackupAction runs. The chat and audio imports
 * run pickDocumentImport or pickAudioImport on the screen's coroutine scope. While a section's
 * work runs, its busy flag disables that section's buttons and shows a spinner, and messages and
 * errors appear as text under the section.
 */
package eu.dalnotro.diary.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import eu.dalnotro.diary.backup.BackupResult
import eu.dalnotro.diary.backup.EncryptedBackupManager
import eu.dalnotro.diary.import_.ParsedThread
import kotlinx.coroutines.launch

// A WhatsApp .zip export starts with the ZIP local file header signature.
private val ZIP_MAGIC_BYTES = "PK\u0003\u0004".toByteArray()

/**
 * API keys, encrypted backup export and restore, WhatsApp and audio import, and the manual link.
 */
@Composable
internal fun SettingsScreen(viewModel: AppViewModel, onOpenManual: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built from the application context, so the manager does not hold the activity. It is
    // remembered, so one manager serves every recomposition.
    val backupManager = remember { EncryptedBackupManager(context.applicationContext) }

    // The key fields start blank instead of showing stored keys; only the set/not set lines below
    // tell whether a key is stored.
    val openRouterKey1 = remember { mutableStateOf("") }
    val openRouterKey2 = remember { mutableStateOf("") }
    val deepSeekKey = remember { mutableStateOf("") }
    val showKey1 = remember { mutableStateOf(false) }
    val showKey2 = remember { mutableStateOf(false) }
    val showDeepSeek = remember { mutableStateOf(false) }
    // Plain remember: the messages, busy flags and pending restore URI are lost if the activity is
    // recreated.
    val saveMessage = remember { mutableStateOf<String?>(null) }

    val backupBusy = remember { mutableStateOf(false) }
    val backupMessage = remember { mutableStateOf<String?>(null) }
    val restoreUri = remember { mutableStateOf<Uri?>(null) }

    val importedThreads = remember { mutableStateOf<List<ParsedThread>>(emptyList()) }
    val importError = remember { mutableStateOf<String?>(null) }
    val isImporting = remember { mutableStateOf(false) }

    // A null uri means the picker was cancelled. It becomes a Cancelled result, so the same
    // message line reports it.
    val exportDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        scope.launch {
            // backupBusy disables Export and Restore until exportToUri returns, so a second export
            // cannot be started while one is writing.
            backupBusy.value = true
            val result = uri?.let { backupManager.exportToUri(it) } ?: BackupResult.Cancelled("Export cancelled")
            backupMessage.value = result.message()
            backupBusy.value = false
        }
    }
    // This only records the choice; the restore waits for the dialog at the end of the screen. A
    // cancelled pick leaves restoreUri null, so no dialog is shown.
    val restoreDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        restoreUri.value = uri
    }
    // A cancelled pick does nothing. isImporting is set before the launch, so the import buttons
    // disable at once. pickDocumentImport gets the thread, error and busy states to update.
    val importDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            isImporting.value = true
            importError.value = null
            scope.launch {
                pickDocumentImport(context, uri, ZIP_MAGIC_BYTES, viewModel, importedThreads, importError, isImporting)
            }
        }
    }
    // GetMultipleContents gives an empty list when cancelled. Unlike the chat import, this one
    // leaves setting the busy flag to pickAudioImport.
    val importAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { pickAudioImport(isImporting, importError, viewModel, uris, context) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("API keys", style = MaterialTheme.typography.titleMedium)
        // Each field gets its own text state and visibility state through small callback objects,
        // so the three fields change independently.
        KeyField("OpenRouter key 1", openRouterKey1.value, OpenRouterKey1Changed(openRouterKey1), showKey1.value, ShowKey1Changed(showKey1))
        KeyField("OpenRouter key 2", openRouterKey2.value, OpenRouterKey2Changed(openRouterKey2), showKey2.value, ShowKey2Changed(showKey2))
        KeyField("DeepSeek key", deepSeekKey.value, DeepSeekKeyChanged(deepSeekKey), showDeepSeek.value, ShowDeepSeekChanged(showDeepSeek))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = SaveKeysAction(viewModel, openRouterKey1, openRouterKey2, deepSeekKey, saveMessage)) {
                Text("Save")
            }
            OutlinedButton(onClick = ClearKeysAction(viewModel, saveMessage, openRouterKey1, openRouterKey2, deepSeekKey)) {
                Text("Clear")
            }
        }
        // saveMessage is read here, so the key states below are read again after each save or clear.
        saveMessage.value?.let { Text(it) }
        Text("OpenRouter key 1: ${if (viewModel.hasOpenRouterKey1()) "set" else "not set"}")
        Text("OpenRouter key 2: ${if (viewModel.hasOpenRouterKey2()) "set" else "not set"}")
        Text("DeepSeek key: ${if (viewModel.hasDeepSeekKey()) "set" else "not set"}")

        Text("Backup", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The file name is only the default offered in the picker; the user may rename it.
            Button(onClick = { exportDocument.launch("diary-backup.bin") }, enabled = !backupBusy.value) {
                Text("Export")
            }
            Button(onClick = PickDocumentAction(restoreDocument), enabled = !backupBusy.value) {
                Text("Restore")
            }
        }
        if (backupBusy.value) CircularProgressIndicator()
        backupMessage.value?.let { Text(it) }

        Text("Import", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = PickDocumentAction(importDocument), enabled = !isImporting.value) {
                Text("Import WhatsApp chat")
            }
            Button(onClick = { importAudio.launch("audio/*") }, enabled = !isImporting.value) {
                Text("Import audio")
            }
        }
        if (isImporting.value) CircularProgressIndicator()
        importError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        importedThreads.value.forEach { thread ->
            // Produced again when an import ends, so it counts the whole stored thread.
            val summary = produceState<String?>(null, thread.threadId, isImporting.value) {
                value = viewModel.summarizeThread(thread.threadId)
            }
            // thread.messages.size counts the messages parsed in this import, while the summary
            // under it is read from the view model.
            Text("${thread.threadId}: ${thread.messages.size} messages", style = MaterialTheme.typography.titleSmall)
            summary.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }

        TextButton(onClick = onOpenManual) {
            Text("Open manual")
        }
    }

    // The dialog shows only while restoreUri holds a picked file. Cancel clears it through
    // ClearRestoreUri, and that removes the dialog.
    restoreUri.value?.let { uri ->
        AlertDialog(
            // Only the two buttons close the prompt.
            onDismissRequest = SettingsScreenNoOp,
            title = { Text("Restore backup?") },
            text = { Text("The entries, messages and chat in the backup are added to this diary.") },
            confirmButton = {
                TextButton(
                    onClick = ImportBackupAction(scope, restoreUri, backupManager, uri, viewModel, backupBusy, backupMessage),
                ) { Text("Confirm restore") }
            },
            dismissButton = {
                TextButton(onClick = ClearRestoreUri(restoreUri)) { Text("Cancel") }
            },
        )
    }
}
