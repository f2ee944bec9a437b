/*
 * Drives a first start through the onboarding pages into the tabbed screen and checks that
 * onboarding is remembered for later launches. A second test checks that each tab opens, that the
 * manual opens from Settings, and that Back from the manual returns to the diary.
 */
package eu.dalnotro.diary

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirstStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingLeadsToTheTabsAndANewActivitySkipsIt() {
        rule.onNodeWithText("A private diary").assertIsDisplayed()
        // Five taps on Next reach the last onboarding page, which offers Get started instead of
        // Next.
        repeat(5) { rule.onNodeWithText("Next").performClick() }
        rule.onNodeWithText("Add your keys").assertIsDisplayed()
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Add").assertIsDisplayed()
        rule.onNodeWithText("Diary").assertIsSelected()
        // Closing this activity and launching a fresh one checks that finished onboarding
        // persisted: the new screen shows the diary at once and no Next button.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Add").assertIsDisplayed()
            rule.onNodeWithText("Next").assertDoesNotExist()
        }
    }

    @Test
    fun eachTabOpensAndTheManualOpensFromSettingsAndClosesWithBack() {
        repeat(5) { rule.onNodeWithText("Next").performClick() }
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Chat").performClick()
        rule.onNodeWithText("Send").assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        // The manual button sits low on the settings page, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Open manual").performScrollTo().performClick()
        rule.onNodeWithText("Diary and search").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Diary and search").assertDoesNotExist()
        rule.onNodeWithText("Add").assertIsDisplayed()
    }
}
