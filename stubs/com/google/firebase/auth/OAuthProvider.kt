// Stand-in for Firebase Auth's OAuthProvider (firebase-auth is not served): names the provider
// whose account step signs the user in. Only the members the app calls are here.
package com.google.firebase.auth

class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic
        fun newBuilder(providerId: String) = Builder(providerId)
    }
}
