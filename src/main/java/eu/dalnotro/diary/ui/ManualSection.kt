/*
 * Holds the string resource ids for one manual section's title and body.
 */
package eu.dalnotro.diary.ui

import androidx.annotation.StringRes

internal data class ManualSection(
    @param:StringRes val title: Int,
    @param:StringRes val body: Int,
)
