/*
 * String keys naming health metric kinds, covering activity totals, sleep and exercise, then body
 * composition measures such as weight and fat.
 */
package com.GQ.PineapplePeps.data.model

object HealthMetricType {
    const val STEPS = "steps"
    const val DISTANCE = "distance"
    const val ACTIVE_CALORIES = "active_calories"
    const val SLEEP = "sleep"
    const val EXERCISE = "exercise"
    const val WEIGHT = "weight"
    const val BODY_FAT = "body_fat"
    const val BODY_WATER = "body_water"
    const val BONE_MASS = "bone_mass"
    const val LEAN_MASS = "lean_mass"
}
