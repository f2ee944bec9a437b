/*
 * Steps through PAGES one screen at a time with a single button. The page index is held with plain
 * remember, so it survives recomposition but not recreation of the activity. Recording that
 * onboarding is finished is left to onFinish.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.dalnotro.diary.R

/**
 * The order here is the order shown. The list must not be empty, because the screen reads PAGES[0]
 * first.
 */
private val PAGES = listOf(
    OnboardingPage(R.string.onboarding_private_title, R.string.onboarding_private_body),
    OnboardingPage(R.string.onboarding_friends_title, R.string.onboarding_friends_body),
    OnboardingPage(R.string.onboarding_voice_title, R.string.onboarding_voice_body),
    OnboardingPage(R.string.onboarding_import_title, R.string.onboarding_import_body),
    OnboardingPage(R.string.onboarding_backup_title, R.string.onboarding_backup_body),
    OnboardingPage(R.string.onboarding_keys_title, R.string.onboarding_keys_body),
)

/**
 * Shows one page at a time; the last page's button calls [onFinish] instead of moving on.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val index = remember { mutableIntStateOf(0) }
    val page = PAGES[index.intValue]
    // With six pages, indexes 0 to 4 show Next and index 5 shows Get started.
    val isLast = index.intValue == PAGES.lastIndex
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = stringResource(page.title), style = MaterialTheme.typography.headlineMedium)
            Text(text = stringResource(page.body), style = MaterialTheme.typography.bodyLarge)
            // The index grows only while the current page is not the last, so PAGES[index] stays
            // in range. There is no way back to an earlier page.
            Button(onClick = { if (isLast) onFinish() else index.intValue++ }) {
                Text(if (isLast) "Get started" else "Next")
            }
        }
    }
}
