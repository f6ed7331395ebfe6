/*
 * Four Health Connect availability states, with CHECKING as one of them.
 */
package com.GQ.PineapplePeps.data.repository

enum class HealthConnectAvailability {
    CHECKING,
    AVAILABLE,
    UPDATE_REQUIRED,
    UNAVAILABLE
}
