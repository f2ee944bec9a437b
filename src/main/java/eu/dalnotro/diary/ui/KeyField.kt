/*
 * A password-style field with no state of its own. The caller owns both the text and the
 * visibility flag. The trailing button passes the callback and the current flag to
 * TogglePasswordVisibility.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * One API key field, hidden until its eye button shows it.
 */
@Composable
internal fun KeyField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    showKey: Boolean,
    onShowKeyChange: (Boolean) -> Unit,
) {
    // PasswordVisualTransformation only masks what is drawn; value and onValueChange still carry
    // the full key.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = TogglePasswordVisibility(onShowKeyChange, showKey)) {
                PasswordVisibilityIcon(showKey)()
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
