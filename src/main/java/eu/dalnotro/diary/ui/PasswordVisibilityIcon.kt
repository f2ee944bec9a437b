/*
 * Draws the icon for a password field, choosing both the image and its accessibility label from
 * the visibility flag fixed at construction.
 */
package eu.dalnotro.diary.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class PasswordVisibilityIcon(private val showPassword: Boolean) {
    @Composable
    operator fun invoke() {
        // When the password is shown, the lock icon and "Hide password" label are used; otherwise
        // the info icon with "Show password".
        Icon(
            imageVector = if (showPassword) Icons.Filled.Lock else Icons.Filled.Info,
            contentDescription = if (showPassword) "Hide password" else "Show password",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
