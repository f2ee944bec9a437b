package eu.dalnotro.diary.ui

/**
 * Every item gets the same null content type.
 */
internal object NullItemType: (Any) -> Nothing? {
    override fun invoke(p1: Any): Nothing? {
        return null
    }
}
