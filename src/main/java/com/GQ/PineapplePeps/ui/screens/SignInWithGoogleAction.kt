/*
 * Runs Google sign-in and always clears the signing-in flag. It then shows the failure message,
 * with a fallback when it has none, or turns off local-only mode.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.GQ.PineapplePeps.data.repository.AuthRepository

internal suspend fun signInWithGoogle(authRepo: AuthRepository, signingIn: MutableState<Boolean>, context: Context, signInError: MutableState<String>) {
    val result = authRepo.signInWithGoogle()
    signingIn.value = false
    result.onFailure {
        signInError.value = it.message ?: "Sign-in failed"
    }.onSuccess {
        // A cloud account is now in use - clear any stored local-only preference.
        context.getSharedPreferences("pineapple_meta", Context.MODE_PRIVATE)
            .edit().putBoolean("local_only_mode", false).apply()
    }
}
