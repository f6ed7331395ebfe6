// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served): the result of a sign-in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
