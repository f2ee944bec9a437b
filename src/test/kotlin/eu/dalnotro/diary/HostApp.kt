package eu.dalnotro.diary

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import eu.dalnotro.diary.data.db.DiaryDatabase
import eu.dalnotro.diary.stubs.AndroidKeyStoreProvider

/**
 * The host's part of a start under Robolectric, done before the app's own code runs: the
 * keystore a device has, WorkManager (no ContentProvider starts it here), and, as in a new
 * process, no database or view-model factory left by an earlier run bound to its application.
 */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
        DiaryDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }
}
