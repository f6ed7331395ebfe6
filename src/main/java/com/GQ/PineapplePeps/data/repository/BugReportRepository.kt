/*
 * Collects a bug report and saves it to the Firestore bugReports collection. It can also attach a
 * snapshot of the device. submit trims the text fields and tags the report with the signed-in uid,
 * if any, and with a per-install id kept in shared preferences. It then returns the new document
 * id.
 */
package com.GQ.PineapplePeps.data.repository

import android.content.Context
import android.os.Build
import com.GQ.PineapplePeps.BuildConfig
import com.GQ.PineapplePeps.data.model.BugReport
import com.GQ.PineapplePeps.data.model.BugReportDiagnostics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.tasks.await

class BugReportRepository(private val context: Context) {
    private val firestore = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    fun installationId(): String {
        val prefs = context.getSharedPreferences("pineapple_meta", Context.MODE_PRIVATE)
        // On first call this makes a random UUID and stores it with apply. Later calls read that
        // same value back.
        return prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).apply()
        }
    }

    /**
     * The snapshot is taken at call time, so signedIn reflects the current auth state. A missing
     * release string becomes "unknown".
     */
    fun diagnostics() = BugReportDiagnostics(
        appVersion = BuildConfig.VERSION_NAME,
        versionCode = BuildConfig.VERSION_CODE,
        androidVersion = Build.VERSION.RELEASE ?: "unknown",
        sdkInt = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        locale = Locale.getDefault().toLanguageTag(),
        screenDensityDpi = context.resources.displayMetrics.densityDpi,
        signedIn = auth.currentUser != null
    )

    suspend fun submit(
        title: String,
        area: String,
        description: String,
        steps: String,
        expected: String,
        email: String,
        includeDiagnostics: Boolean
    ): String {
        // document() with no path creates a fresh id locally, before any write, so the report can
        // carry its own id.
        val document = firestore.collection("bugReports").document()
        val report = BugReport(
            id = document.id,
            title = title.trim(),
            area = area,
            description = description.trim(),
            stepsToReproduce = steps.trim(),
            expectedBehavior = expected.trim(),
            contactEmail = email.trim(),
            reporterUid = auth.currentUser?.uid,
            installationId = installationId(),
            createdAtMs = System.currentTimeMillis(),
            diagnosticsIncluded = includeDiagnostics,
            diagnostics = if (includeDiagnostics) diagnostics() else null
        )
        // Suspends until the write completes. A failed write throws here, and no id is returned.
        document.set(report).await()
        return document.id
    }
}
