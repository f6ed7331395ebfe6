/*
 * Maps a uid, or a fixed local owner when null, to a profile key that picks database and
 * preference file names. The key is stored in a private registry; active returns legacy until
 * activate runs.
 */
package com.GQ.PineapplePeps.data.repository

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object LocalProfiles {
    private const val LEGACY = "legacy"
    private const val LOCAL = "local"

    // Hex-encoded SHA-256 of the owner id.
    fun profileId(owner: String): String {
        // UTF-8 bytes of the id give a 64-character lowercase key, the same for equal ids.
        val bytes = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // The first owner ever activated keeps the legacy profile; every other owner gets a hashed one.
    @Synchronized
    fun activate(context: Context, uid: String?): String {
        val preferences = registry(context)
        val owner = uid ?: LOCAL
        // A failed commit throws IllegalStateException; legacy_owner is written once and never
        // replaced.
        check(
            preferences.contains("legacy_owner") ||
                preferences.edit().putString("legacy_owner", owner).commit()
        ) { "Unable to initialize the local profile." }
        // E.g. activate(null) first stores local; a later uid then gets its hash.
        val active = if (preferences.getString("legacy_owner", LOCAL) == owner) {
            LEGACY
        } else {
            profileId(owner)
        }
        check(preferences.edit().putString("active", active).commit()) {
            "Unable to switch local profiles."
        }
        return active
    }

    fun active(context: Context): String =
        registry(context).getString("active", LEGACY) ?: LEGACY

    fun databaseName(profile: String): String =
        if (profile == LEGACY) "pineapple_peps.db" else "pineapple_peps_$profile.db"

    fun preferencesName(base: String, profile: String): String =
        if (profile == LEGACY) base else "${base}_$profile"

    private fun registry(context: Context): SharedPreferences =
        context.getSharedPreferences("pineapple_profiles", Context.MODE_PRIVATE)
}
