// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served): the signed-in user,
// who can confirm the account again and be deleted. Only the members the app calls are here.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String) {
    /** Confirms the account through the provider's account step; it must be the same account. */
    fun startActivityForReauthenticateWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        if (auth.uidFor(provider.providerId) == uid) Tasks.forResult(AuthResult(this))
        else Tasks.forException(IllegalStateException("A different account was chosen"))

    fun delete(): Task<Void> {
        if (auth.currentUser?.uid == uid) auth.currentUser = null
        return Tasks.forResult(null)
    }
}
