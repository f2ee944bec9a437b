/*
 * Content-type lookup that returns null for every item passed in.
 */
package eu.dalnotro.diary.ui

internal object NullItemType: (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? {
        return null
    }
}
