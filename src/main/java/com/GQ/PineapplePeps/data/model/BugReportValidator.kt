/*
 * Checks bug-report form input and returns the message for the first rule that fails, or null when
 * all pass.
 */
package com.GQ.PineapplePeps.data.model

object BugReportValidator {
    const val MAX_TITLE = 120
    const val MAX_TEXT = 4_000
    const val MAX_EMAIL = 254
    private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    fun validate(
        title: String,
        description: String,
        steps: String,
        expected: String,
        email: String,
    ): String? = when {
        // Checks run in order, so a blank title is reported before any length problem.
        title.isBlank() -> "Add a short title."
        description.isBlank() -> "Describe what happened."
        title.length > MAX_TITLE -> "Title must be $MAX_TITLE characters or fewer."
        listOf(description, steps, expected).any { it.length > MAX_TEXT } ->
            "Each detail field must be $MAX_TEXT characters or fewer."
        email.length > MAX_EMAIL -> "Email address is too long."
        email.isNotBlank() && !EMAIL_REGEX.matches(email.trim()) ->
            "Enter a valid email address or leave it blank."
        else -> null
    }
}
