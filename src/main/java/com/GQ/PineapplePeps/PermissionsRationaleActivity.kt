/*
 * Shows a static, scrollable screen of text about Health Connect access, with a single Done
 * button. The activity only wraps the composable in the app theme. The composable takes the button
 * action as a parameter, and the activity passes its own finish, so pressing Done closes the
 * screen. Text colors and the button's fill are given directly as hex values rather than read from
 * the theme.
 */
package com.GQ.PineapplePeps

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GQ.PineapplePeps.ui.theme.PineapplePepsTheme

/**
 * Explains what Health Connect data the app reads and why.
 */
class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PineapplePepsTheme {
                // Passing finish as onDone makes the Done button close this activity.
                HealthPermissionsRationale(onDone = ::finish)
            }
        }
    }
}

/**
 * Takes the dismiss action as a parameter, so it holds no activity reference and the caller
 * decides what Done does.
 */
@Composable
internal fun HealthPermissionsRationale(onDone: () -> Unit) {
    // Background comes before verticalScroll, so it fills the viewport and stays still, while the
    // padding after the scroll moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0C10))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Health Connect access",
            color = Color(0xFFE8EDF5),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // Spacers set the gaps: 16dp under the title, 12dp between paragraphs and 24dp above the
        // button.
        Spacer(Modifier.height(16.dp))
        Text(
            "PineapplePeps can read only the health categories you enable: weight, " +
                "body composition, sleep, and activity. The data is used to show your " +
                "own history and trends.",
            color = Color(0xFFB8C0D4),
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Imported Health Connect records stay in a separate local-only database " +
                "table. They are not uploaded to your PineapplePeps account or included " +
                "in automatic backups. You can disable any category or manage access in " +
                "Android settings at any time.",
            color = Color(0xFFB8C0D4),
            fontSize = 15.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Smaller (13sp against 15sp) and dimmer than the paragraphs, so it reads as a footnote.
        Text(
            "PineapplePeps is for personal tracking and is not a medical device.",
            color = Color(0xFF6B7690),
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(24.dp))
        // Only the container color is overridden; the other button colors come from the theme
        // defaults.
        Button(
            onClick = onDone,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4EADC9)),
        ) { Text("Done") }
    }
}
