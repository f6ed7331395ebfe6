/*
 * Sign-in screen that either starts Google sign-in through the auth repository or lets the user
 * continue without an account. Tapping the main button clears any old error, sets a loading flag
 * and launches `signInWithGoogle` in a coroutine. When it finishes, the flag is cleared and the
 * screen either calls `onSignedIn` or shows the failure text in an error box with a copy button. A
 * saveable flag swaps the whole screen for the standalone privacy policy until that screen's close
 * callback resets the flag.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.R
import com.GQ.PineapplePeps.data.repository.AuthRepository

import kotlinx.coroutines.launch

/**
 * `onSignedIn` runs only after a successful sign-in result, while `onSkip` runs straight from the
 * button tap, even while a sign-in is still loading.
 */
@Composable
fun SignInScreen(
    authRepository: AuthRepository,
    onSignedIn: () -> Unit,
    onSkip: () -> Unit
) {
    // The scope belongs to this composition, so a sign-in still running when the screen leaves
    // composition is cancelled and its result handler never runs.
    val scope = rememberCoroutineScope()
    // Plain `remember` keeps this value across recompositions but not across activity recreation,
    // so a rotation resets loading to false and clears any shown error.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Saveable so the open privacy policy stays open across a rotation.
    var showPrivacyPolicy by rememberSaveable { mutableStateOf(false) }

    // The states above are created before this early return, so they stay in composition while the
    // policy is shown, and an error message is still there when the user comes back.
    if (showPrivacyPolicy) {
        StandalonePrivacyPolicyScreen({ showPrivacyPolicy = false })
        return
    }

    // The gradient is centred in the box with a 900-pixel radius, fading from the first colour to
    // the second at the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF152630),
                        Color(0xFF0A0C10)
                    ),
                    radius = 900f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // `widthIn` after `fillMaxWidth` caps the card at 420dp on wide screens. The insets and
        // padding come before `verticalScroll`, so tall content scrolls inside them on short
        // screens. Both elevations are zero, so the card is outlined only by the 1dp border.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .systemBarsPadding()
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
                .border(1.dp, Color(0xFF2A3045), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xF213161D),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.mipmap.pp_medical_purple_orange),
                    contentDescription = "PineapplePeps logo",
                    modifier = Modifier.size(112.dp)
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    text = "PRIVATE PEPTIDE TRACKING",
                    color = Color(0xFF58C4E3),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "PineapplePeps",
                    color = Color(0xFFF1F4FA),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Keep your logs backed up and available across your devices.",
                    color = Color(0xFF98A4BA),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )

                Spacer(Modifier.height(28.dp))

                Button(
                    onClick = {
                        errorMessage = null
                        isLoading = true
                        scope.launch {
                            // Suspends until the repository returns a `Result`. The UI state is
                            // updated only after this point.
                            val result = authRepository.signInWithGoogle()
                            // Loading is cleared before `fold`, so the button comes back on both
                            // success and failure.
                            isLoading = false
                            result.fold(
                                onSuccess = { onSignedIn() },
                                onFailure = { e -> errorMessage = e.message ?: "Sign-in failed" }
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !isLoading,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF58C4E3),
                        contentColor = Color(0xFF0A0C10)
                    )
                ) {
                    // The spinner replaces the label while loading. At 19dp it fits well inside
                    // the 52dp button.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(19.dp),
                            color = Color(0xFF0A0C10),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Sign in with Google", fontWeight = FontWeight.Bold)
                    }
                }

                // The error box is composed only while `errorMessage` is non-null, so clearing it
                // on the next tap removes the box.
                errorMessage?.let { msg ->
                    val clipboardManager = LocalClipboardManager.current
                    Spacer(Modifier.height(14.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFF2A171C), RoundedCornerShape(10.dp))
                            .border(1.dp, Color(0xFF7A343D), RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = msg,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFF8B93),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                        TextButton(
                            onClick = { clipboardManager.setText(AnnotatedString(msg)) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Copy error")
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Leaves the screen through the caller's callback without touching the loading or
                // error state.
                TextButton(
                    onClick = onSkip,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Continue locally", color = Color(0xFFBFA8F4))
                }
                // The caption is static text. It does not check whether sync is actually off.
                Text(
                    text = "No account required. Your data stays on this device, and you can enable sync later from Manage.",
                    color = Color(0xFF78849A),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp
                )
                // Setting the flag recomposes into the early-return branch at the top, replacing
                // the whole card with the policy screen.
                TextButton(onClick = { showPrivacyPolicy = true }) {
                    Text("Privacy Policy")
                }
            }
        }
    }
}
