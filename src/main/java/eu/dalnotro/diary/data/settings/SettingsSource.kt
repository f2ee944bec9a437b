package eu.dalnotro.diary.data.settings

/** Read access to the stored API keys. */
interface SettingsSource {
    /**
     * Each returns null when that key is not configured.
     */
    val openRouterKey1: String?
    val openRouterKey2: String?
    val deepSeekKey: String?
}
