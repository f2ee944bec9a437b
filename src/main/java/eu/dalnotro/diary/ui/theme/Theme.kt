/*
 * Supplies the app's Material 3 theme, choosing the dark or light default color scheme from the
 * system dark-mode setting unless the caller overrides it.
 */
package eu.dalnotro.diary.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Both schemes are built once with library defaults and shared across recompositions.
 */
private val DarkColors = darkColorScheme()
private val LightColors = lightColorScheme()

@Composable
fun DiaryTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
