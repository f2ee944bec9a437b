package eu.dalnotro.diary

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import eu.dalnotro.diary.data.settings.SettingsStore
import org.junit.rules.TestRule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

fun app(): Application = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [condition] holds, while Room and OkHttp work on their own threads. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Goes outside the compose rule: the app starts as a later start would, onboarding seen. */
fun onboarded(): TestRule = object : TestWatcher() {
    override fun starting(description: Description) = SettingsStore(app()).markOnboardingSeen()
}
