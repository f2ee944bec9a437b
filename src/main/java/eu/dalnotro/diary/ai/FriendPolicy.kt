package eu.dalnotro.diary.ai

object FriendPolicy {
    private val ACKNOWLEDGEMENTS = setOf("ok", "thanks", "aitäh", "jah", "ei", "yeah")

    fun choose(userText: String, lastSpeakers: List<String>): List<Friend> {
        // Skip if input is too short or a bare acknowledgement
        val text = userText.trim()
        // Length is measured after trimming. So "ok!" (3 chars) is skipped, and any casing of
        // "Thanks" matches.
        if (text.length < 4 || text.lowercase() in ACKNOWLEDGEMENTS) {
            return emptyList()
        }

        // Exclude a speaker who spoke both of the last 2 turns
        val recentTwo = lastSpeakers.take(2)
        // Only the first two entries count. ["reader","reader"] excludes reader, while
        // ["reader","skeptic"] excludes nobody.
        val excludedIds = if (recentTwo.size == 2 && recentTwo[0] == recentTwo[1]) {
            setOf(recentTwo[0])
        } else {
            emptySet()
        }

        // Filter available friends
        val available = Friends.ALL.filter { it.id !in excludedIds }

        // Return at most 2 friends from the available pool
        return when {
            available.isEmpty() -> emptyList()
            available.size == 1 -> available
            else -> available.take(2)
        }
    }
}
