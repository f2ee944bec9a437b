package eu.dalnotro.diary.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickDocumentAction(
    private val pickDocument: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override operator fun invoke() {
        pickDocument.launch(arrayOf("*/*"))
    }
}
