// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served) together with the
// Google account step it starts: a sign-in service, so a plain stand-in. Signing in with the
// Google provider gives a user with a stable uid; signing out clears it. State lives in this
// process only. Only the members the app calls are here.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        internal set(value) {
            field = value
            listeners.toList().forEach { it.onAuthStateChanged(this) }
        }
    private val listeners = mutableListOf<AuthStateListener>()

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /** The Google account step and the Firebase sign-in in one call; the account is the device's one. */
    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> {
        val user = FirebaseUser(this, uidFor(provider.providerId))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    internal fun uidFor(providerId: String) =
        UUID.nameUUIDFromBytes("$providerId:device-account".toByteArray()).toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
