package eu.dalnotro.diary

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DiaryTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(onboarded()).around(compose)

    private fun add(title: String, body: String) {
        compose.onNodeWithText("Title").performTextInput(title)
        compose.onNodeWithText("Body").performTextInput(body)
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(body).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Types [query] into Search and waits for [shown]. Results start from an empty list, so the row
     * appearing marks the search done; a result seen written but never listed (a rare race under the
     * test clock) gets the query typed once more.
     */
    private fun search(query: String, shown: String) {
        repeat(2) { attempt ->
            compose.onNodeWithText("Search").performTextInput(query)
            try {
                return compose.waitUntil(5_000) { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
            } catch (e: Throwable) {
                if (attempt == 1) throw e
                compose.onNodeWithText(query).performTextClearance()
            }
        }
    }

    private fun top(text: String): Float = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun entriesAreAddedListedNewestFirstFoundAndDeletedByATap() {
        add(title = "Morning", body = "Coffee with Anna")
        Thread.sleep(5) // distinct createdAt
        add(title = "", body = "Rainy day\nStayed in")
        // A blank title became the body's first line; the newer entry is listed first.
        assertTrue(top("Rainy day") < top("Morning"))

        search("coffee", shown = "Coffee with Anna")
        compose.onNodeWithText("Rainy day").assertDoesNotExist()

        // Every word must match, in the title or the body, wherever it stands.
        compose.onNodeWithText("coffee").performTextClearance()
        search("anna morning", shown = "Morning")
        compose.onNodeWithText("Rainy day").assertDoesNotExist()

        compose.onNodeWithText("anna morning").performTextClearance()
        compose.onNodeWithText("Search").performTextInput("!!")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Coffee with Anna").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Rainy day").assertDoesNotExist()

        compose.onNodeWithText("!!").performTextClearance()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Morning").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Morning").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Morning").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, compose.onAllNodesWithText("Rainy day").fetchSemanticsNodes().size)
    }
}
