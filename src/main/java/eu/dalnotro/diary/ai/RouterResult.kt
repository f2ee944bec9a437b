package eu.dalnotro.diary.ai

/**
 * What ProviderRouter.complete gives: the reply's text, or why no provider answered.
 */
sealed class RouterResult {
    data class Success(val text: String) : RouterResult()
    data class Failure(val reason: String) : RouterResult()
}
