/*
 * Deletes the account and its cloud data, then updates the caller's state from the Result. On
 * success it switches the app to local-only mode and closes the dialog, and on failure it
 * reattaches sync and shows an error.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

internal suspend fun deleteAccount(
    authRepo: AuthRepository,
    deletingAccount: MutableState<Boolean>,
    context: Context,
    onAccountDeleted: () -> Unit,
    showDeleteAccount: MutableState<Boolean>,
    vm: TrackerViewModel,
    uid: String,
    deletionError: MutableState<String>
) {
    authRepo.deleteAccountAndCloudData()
        .onSuccess {
            deletingAccount.value = false
            context.getSharedPreferences("pineapple_meta", Context.MODE_PRIVATE)
                .edit().putBoolean("local_only_mode", true).apply()
            showDeleteAccount.value = false
            onAccountDeleted()
        }
        .onFailure {
            deletingAccount.value = false
            // Reconnects sync for uid so the view model keeps syncing after the failure.
            vm.attachSync(uid)
            deletionError.value = it.message ?: "Account deletion failed. Please try again."
        }
}
