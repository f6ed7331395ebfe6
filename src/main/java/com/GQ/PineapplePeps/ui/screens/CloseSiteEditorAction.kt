/*
 * Resets the site editor's four Compose states, either called directly or through a function
 * object that holds the states and forwards to the same reset.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Implements () -> Unit, so an instance can be passed wherever a no-argument callback is expected.
 */
private class CloseSiteEditorAction(
    private val showSiteEditor: MutableState<Boolean>,
    private val siteBeingEdited: MutableState<String?>,
    private val siteName: MutableState<String>,
    private val siteError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        closeSiteEditor(showSiteEditor, siteBeingEdited, siteName, siteError)
    }
}

/**
 * Resets every piece of site editor state so the next open starts empty.
 */
internal fun closeSiteEditor(
    showSiteEditor: MutableState<Boolean>,
    siteBeingEdited: MutableState<String?>,
    siteName: MutableState<String>,
    siteError: MutableState<String?>
) {
    showSiteEditor.value = false
    siteBeingEdited.value = null
    siteName.value = ""
    siteError.value = null
}
