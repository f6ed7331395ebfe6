/*
 * Lists the kinds of health data, each with a stable key, a display title and a short description.
 */
package com.GQ.PineapplePeps.data.model

enum class HealthDataCategory(
    val key: String,
    val title: String,
    val description: String,
) {
    WEIGHT("weight", "Weight", "Scale measurements"),
    BODY_FAT("body_fat", "Body fat", "Body-fat percentage"),
    LEAN_MASS("lean_mass", "Lean mass", "Fat-free body mass"),
    BONE_MASS("bone_mass", "Bone mass", "Estimated bone mass"),
    BODY_WATER("body_water", "Body water", "Total body-water mass"),
    SLEEP("sleep", "Sleep", "Sessions and sleep stages"),
    ACTIVITY("activity", "Activity", "Steps, exercise, distance, and active calories");

    companion object {
        /**
         * Searches the keys one by one and is case-sensitive, returning null for an unknown key:
         * fromKey("Sleep") is null, while fromKey("sleep") gives SLEEP.
         */
        fun fromKey(key: String): HealthDataCategory? = entries.firstOrNull { it.key == key }
    }
}
