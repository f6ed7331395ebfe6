package com.GQ.PineapplePeps

import androidx.compose.runtime.DisposableEffectResult
import com.GQ.PineapplePeps.data.repository.AuthRepository

/** Closes the repository when the composable leaves. */
internal class AuthRepositoryDisposable(
    private val authRepository: AuthRepository,
) : DisposableEffectResult {
    /**
     * Runs once when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        authRepository.close()
    }
}
