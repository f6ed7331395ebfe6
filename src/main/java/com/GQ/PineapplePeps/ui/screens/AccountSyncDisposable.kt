/*
 * Closes the auth repository when the Compose disposable effect returning this object leaves
 * composition.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.GQ.PineapplePeps.data.repository.AuthRepository

class AccountSyncDisposable(private val authRepo: AuthRepository) : DisposableEffectResult {
    override fun dispose() {
        authRepo.close()
    }
}
