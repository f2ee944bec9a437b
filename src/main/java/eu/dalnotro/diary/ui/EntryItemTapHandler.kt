/*
 * Turns a tap callback that takes an Offset into the plain delete action, ignoring where the tap
 * landed.
 */
package eu.dalnotro.diary.ui

import androidx.compose.ui.geometry.Offset

internal class EntryItemTapHandler(
    private val onDelete: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onDelete()
    }
}
