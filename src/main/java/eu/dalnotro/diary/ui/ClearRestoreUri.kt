/*
 * Dismisses a pending restore by setting the chosen restore URI state back to null.
 */
package eu.dalnotro.diary.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ClearRestoreUri(
    private val restoreUriState: MutableState<Uri?>
) : () -> Unit {
    override operator fun invoke() {
        restoreUriState.value = null
    }
}
