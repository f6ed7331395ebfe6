package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Shared static button and dialog-title contents used by the account sync screen.
internal object ComposableSingletons {
    /**
     * Unlike the others, this has no RowScope receiver, so it fits a plain composable slot such as
     * a dialog title.
     */
    val `lambda-1`: @Composable (() -> Unit) = { Text("Delete account and cloud data?", color = TEXT, fontWeight = FontWeight.Bold) }
    val `lambda-2`: @Composable (RowScope.() -> Unit) = { Text("Cancel", color = MUTED) }
    /**
     * The only label in fixed Color.White instead of a named colour.
     */
    val `lambda-3`: @Composable (RowScope.() -> Unit) = { Text("Yes, sign out", color = Color.White, fontWeight = FontWeight.Bold) }
    val `lambda-4`: @Composable (RowScope.() -> Unit) = { Text("Cancel", color = TEXT) }
    val `lambda-5`: @Composable (RowScope.() -> Unit) = { Text("Sign out", color = DANGER, fontWeight = FontWeight.Bold) }
    /**
     * Bold DANGER text, like the sign-out label, marks this as a destructive choice.
     */
    val `lambda-6`: @Composable (RowScope.() -> Unit) = { Text("Delete account", color = DANGER, fontWeight = FontWeight.Bold) }
}
