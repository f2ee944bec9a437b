/*
 * Lists four speaker roles, with APP_NARRATION set apart from the three named roles.
 */
package eu.dalnotro.diary.voice

enum class Speaker {
    READER,
    SKEPTIC,
    SCOUT,
    APP_NARRATION,
}
