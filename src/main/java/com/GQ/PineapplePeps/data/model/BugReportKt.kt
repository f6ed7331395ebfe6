package com.GQ.PineapplePeps.data.model

/**
 * Diagnostics start off, so a report carries none unless this is changed.
 */
const val DEFAULT_BUG_REPORT_DIAGNOSTICS_INCLUDED = false
