/*
 * Shared callback that does nothing when invoked, for actions that need no behavior.
 */
package eu.dalnotro.diary.ui

internal object SettingsScreenNoOp : () -> Unit {
    override operator fun invoke(): Unit = Unit
}
