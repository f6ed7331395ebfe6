package com.GQ.PineapplePeps.data.model

/** Release manifest holding the latest release. */
data class AppReleaseManifest(
    val latest: AppRelease = AppRelease()
)
