/*
 * Holds either a computed value or an error message, both null by default.
 */
package com.GQ.PineapplePeps.util

data class BlendCalculation<T>(
    val value: T? = null,
    val error: String? = null,
)
