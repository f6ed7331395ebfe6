/*
 * Holds one titled section of text as paragraphs and bullet items, each list empty by default.
 */
package com.GQ.PineapplePeps.ui.screens

internal data class PrivacySection(val title: String, val paragraphs: List<String> = emptyList(), val bullets: List<String> = emptyList())
