package com.GQ.PineapplePeps.data.repository

/**
 * Exact string membership, so prefixes or subpackages of a listed package are not blocked.
 */
internal fun isBlockedSource(packageName: String): Boolean =
    packageName in HealthConnectRepository.BLOCKED_SOURCE_PACKAGES
