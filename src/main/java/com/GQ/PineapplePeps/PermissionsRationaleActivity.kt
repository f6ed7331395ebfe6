package com.GQ.PineapplePeps

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.GQ.PineapplePeps.ui.theme.PineapplePepsTheme

/**
 * Explains what Health Connect data the app reads and why.
 */
class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PineapplePepsTheme {
                // finish is passed as a reference, so Done closes this activity and returns to the
                // screen that opened it.
                HealthPermissionsRationale(onDone = ::finish)
            }
        }
    }
}
