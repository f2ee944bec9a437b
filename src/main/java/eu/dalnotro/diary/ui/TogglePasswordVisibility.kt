/*
 * Flips visibility by passing the negation of the flag captured at construction, so each instance
 * always requests the same opposite value.
 */
package eu.dalnotro.diary.ui

internal class TogglePasswordVisibility(
    private val onShowPasswordChange: (Boolean) -> Unit,
    private val showPassword: Boolean
) : () -> Unit {
    override operator fun invoke() {
        onShowPasswordChange(!showPassword)
    }
}
