/*
 * App build, Android release, device, locale, screen density and sign-in state that can be
 * attached to a BugReport.
 */
package com.GQ.PineapplePeps.data.model

data class BugReportDiagnostics(
    val appVersion: String,
    val versionCode: Int,
    val androidVersion: String,
    val sdkInt: Int,
    val manufacturer: String,
    val model: String,
    val locale: String,
    val screenDensityDpi: Int,
    val signedIn: Boolean,
)
