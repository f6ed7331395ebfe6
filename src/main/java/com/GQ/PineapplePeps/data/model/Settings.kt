/*
 * Holds user preferences with defaults and keeps injection site names consistent: names are
 * normalized by collapsing whitespace, checked against a length cap and case-insensitive
 * duplicates when entered, and cleaned again in bulk by withSanitizedInjectionSites.
 */
package com.GQ.PineapplePeps.data.model

/**
 * User preferences.
 */
data class Settings(
    val waterGoalOz: Int = 80,
    val proteinGoalG: Int = 120,
    val calorieGoal: Int = 1800,
    val goalWeightLbs: Double? = null,
    val use24HourTime: Boolean = false,
    val logUsePills: Boolean = false,
    val hiddenPeptideIds: List<String> = emptyList(),
    val injectionSites: List<String> = DEFAULT_INJECTION_SITES,
    val reconstitutionPresets: List<ReconstitutionPreset> = emptyList(),
    val lastModifiedMs: Long = 0,
)

val DEFAULT_INJECTION_SITES = listOf(
    "Abdomen", "Thigh L", "Thigh R", "Upper arm L",
    "Upper arm R", "Glute L", "Glute R", "Other",
)

const val MAX_INJECTION_SITE_NAME_LENGTH = 40

/**
 * Trims both ends and collapses each whitespace run to one space, so "  Thigh   L " becomes "Thigh
 * L".
 */
fun normalizeInjectionSiteName(value: String): String =
    value.trim().replace(Regex("\\s+"), " ")

fun injectionSiteNameError(
    value: String,
    existingSites: List<String>,
    nameBeingEdited: String? = null,
): String? {
    val normalized = normalizeInjectionSiteName(value)
    return when {
        normalized.isEmpty() -> "Enter a site name."
        normalized.length > MAX_INJECTION_SITE_NAME_LENGTH -> "Use $MAX_INJECTION_SITE_NAME_LENGTH characters or fewer."
        // Skips the entry exactly equal to nameBeingEdited, so renaming "Glute L" to "glute l"
        // passes instead of matching itself.
        existingSites.any { it != nameBeingEdited && it.equals(normalized, ignoreCase = true) } ->
            "That site already exists."
        else -> null
    }
}

fun Settings.withSanitizedInjectionSites(): Settings {
    val seen = linkedSetOf<String>()
    // Deserialized data may carry null lists despite the declared types.
    val sanitizedSites = injectionSites.orEmpty()
        .map(::normalizeInjectionSiteName)
        .filter { it.isNotEmpty() && it.length <= MAX_INJECTION_SITE_NAME_LENGTH }
        .filter { seen.add(it.lowercase()) }

    return copy(
        hiddenPeptideIds = hiddenPeptideIds.orEmpty()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct(),
        injectionSites = sanitizedSites,
    )
}
