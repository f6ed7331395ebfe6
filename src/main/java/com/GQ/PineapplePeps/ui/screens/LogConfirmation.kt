/*
 * Holds a confirmation's title and message; completesEdit defaults to false.
 */
package com.GQ.PineapplePeps.ui.screens

internal data class LogConfirmation(
    val title: String,
    val message: String,
    val completesEdit: Boolean = false
)
