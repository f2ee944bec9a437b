/*
 * Describes one navigation tab by its label, icon, position and route string.
 */
package eu.dalnotro.diary.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(
    val label: String,
    val icon: ImageVector,
    val index: Int,
    val route: String
)
