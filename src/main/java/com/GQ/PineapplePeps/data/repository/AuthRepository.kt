package com.GQ.PineapplePeps.data.repository

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/** Outcome of an account action, as the account screen shows it. */
sealed class AuthResult {
    object Success : AuthResult()
    data class Failure(val message: String) : AuthResult()
}

/**
 * Signs in with the Google account through Firebase Auth, signs out and deletes the account with
 * its cloud data under users/{uid}. Publishes the signed-in uid and holds the screen's context
 * until closed.
 */
class AuthRepository(context: Context) {
    private var context: Context? = context
    private val auth = FirebaseAuth.getInstance()
    private val google = OAuthProvider.newBuilder("google.com").build()
    private val uidState = MutableStateFlow(auth.currentUser?.uid)
    val currentUid: StateFlow<String?> = uidState
    private val authListener = FirebaseAuth.AuthStateListener { uidState.value = it.currentUser?.uid }

    init {
        auth.addAuthStateListener(authListener)
    }

    suspend fun signInWithGoogle(ctx: Context? = context): Result<FirebaseUser> = runCatching {
        auth.startActivityForSignInWithProvider(activity(ctx), google).await().user
            ?: error("Sign-in failed")
    }

    suspend fun signIn(ctx: Context): AuthResult = signInWithGoogle(ctx).toAuthResult()

    fun signOut() = auth.signOut()

    /** Confirms the account, deletes every users/{uid} record, then deletes the user. */
    suspend fun deleteAccountAndCloudData(ctx: Context? = context): Result<Unit> = runCatching {
        val user = auth.currentUser ?: error("Not signed in")
        user.startActivityForReauthenticateWithProvider(activity(ctx), google).await()
        val base = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        for (name in listOf("peptides", "shots", "weights", "dailyLogs", "meta", "tombstones")) {
            base.collection(name).get(Source.SERVER).await().documents.forEach { it.reference.delete().await() }
        }
        user.delete().await()
        auth.signOut()
    }

    suspend fun deleteAccount(ctx: Context): AuthResult = deleteAccountAndCloudData(ctx).toAuthResult()

    fun close() {
        auth.removeAuthStateListener(authListener)
        context = null
    }

    private fun activity(context: Context?): Activity =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
            ?: error("Sign-in needs the screen's activity")

    private fun Result<*>.toAuthResult() =
        fold({ AuthResult.Success }, { AuthResult.Failure(it.message ?: "Account action failed") })
}
