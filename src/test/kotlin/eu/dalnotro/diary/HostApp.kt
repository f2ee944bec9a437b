package eu.dalnotro.diary

import android.app.Application
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.stubs.AndroidKeyStoreProvider

/**
 * The host's part of a start under Robolectric, done before the app's own code runs: the
 * keystore a device has, WorkManager (no ContentProvider starts it here), and a fresh install's
 * database in place of the one an earlier run left in the process.
 */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
        DiaryDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
}
