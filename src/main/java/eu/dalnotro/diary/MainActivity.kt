/*
 * Hosts the Compose UI: it gives the shared view model a record-audio permission check, then shows
 * onboarding until that is marked seen, and the navigation graph after.
 */
package eu.dalnotro.diary

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.dalnotro.diary.ui.AppNav
import eu.dalnotro.diary.ui.AppViewModel
import eu.dalnotro.diary.ui.OnboardingScreen
import eu.dalnotro.diary.ui.theme.DiaryTheme

class MainActivity : ComponentActivity() {
    /**
     * The result callback is empty, so a grant is only noticed the next time the check runs.
     */
    private val requestRecordAudio =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DiaryTheme {
                // viewModel() scopes the instance to this activity, so it survives configuration
                // changes while the lambda is reassigned on each composition.
                val vm: AppViewModel = viewModel()
                // Returns true only when permission is already granted; otherwise it opens the
                // system prompt and returns false at once.
                vm.requestRecordAudio = {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED) {
                        true
                    } else {
                        requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
                        false
                    }
                }
                if (!vm.hasSeenOnboarding()) {
                    OnboardingScreen {
                        vm.markOnboardingSeen()
                    }
                } else {
                    AppNav()
                }
            }
        }
    }
}
