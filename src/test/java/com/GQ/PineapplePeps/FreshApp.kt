package com.GQ.PineapplePeps

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.GQ.PineapplePeps.data.db.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Process-wide singletons outlive a test here and keep the first test's application: the view
 * model factory, WorkManager and the open databases, whose change notices then miss the screens
 * of a later test. Each test starts them afresh.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        val app: Application = ApplicationProvider.getApplicationContext()
        fun clear(type: Class<*>, field: String) = type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        clear(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        clear(WorkManagerImpl::class.java, "sDelegatedInstance")
        clear(WorkManagerImpl::class.java, "sDefaultInstance")
        WorkManager.initialize(app, Configuration.Builder().build())
        @Suppress("UNCHECKED_CAST")
        val open = AppDatabase::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as MutableMap<String, AppDatabase>
        open.values.forEach { it.close() }
        open.clear()
    }
}
