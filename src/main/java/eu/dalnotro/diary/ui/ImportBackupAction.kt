/*
 * Imports a backup from the chosen URI in a coroutine, marking the operation busy meanwhile and
 * then reporting the result message; chats are reloaded only when the import succeeds.
 */
package eu.dalnotro.diary.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import eu.dalnotro.diary.backup.BackupResult
import eu.dalnotro.diary.backup.EncryptedBackupManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImportBackupAction(
    private val scope: CoroutineScope,
    private val restoreUriState: MutableState<Uri?>,
    private val backupManager: EncryptedBackupManager,
    private val uri: Uri,
    private val viewModel: AppViewModel,
    private val backupBusyState: MutableState<Boolean>,
    private val backupMessageState: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // The restore URI is cleared synchronously before the launch, so the restore prompt closes
        // at once while the import is still running.
        restoreUriState.value = null
        scope.launch {
            backupBusyState.value = true
            val result = backupManager.importFromUri(uri)
            if (result is BackupResult.Success) {
                viewModel.reloadChats()
            }
            // The message is set for every result, failures included, and before busy is switched
            // off.
            backupMessageState.value = result.message()
            backupBusyState.value = false
        }
    }
}
