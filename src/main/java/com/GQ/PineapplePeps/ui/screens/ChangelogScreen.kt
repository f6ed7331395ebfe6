/*
 * Renders a full-screen, scrollable release history: an intro line, then one rounded, bordered
 * card per AppChangelog entry with its version header and each note below. Each entry is
 * destructured into a version and an iterable of notes. In each card's modifier chain, the padding
 * before clip gives the outer margin and the padding after border gives the inner spacing.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.util.AppChangelog

private val SURF = Color(0xFF13161D)
private val BORDER = Color(0xFF2A3045)
private val MUTED = Color(0xFF6B7690)

@Composable
fun ChangelogScreen() {
    // verticalScroll with a remembered state keeps the scroll position across recompositions, so a
    // history taller than the screen can still be read.
    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Full history of what's changed, for reference any time.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MUTED, fontSize = 13.sp, lineHeight = 18.sp
        )

        // Each entry becomes one bordered card, shown in the same order as AppChangelog.
        AppChangelog.forEach { (version, notes) ->
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SURF)
                    .border(1.dp, BORDER, RoundedCornerShape(12.dp))
                    .padding(14.dp)
            ) {
                // The version gets a v prefix, so an entry of 1.4 shows as v1.4.
                Text("v$version", color = ACCENT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Each note is a separate Text with 4dp bottom padding, and an empty notes list
                // leaves only the version header in the card.
                notes.forEach { note ->
                    Text(
                        note,
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = TEXT, fontSize = 13.sp, lineHeight = 18.sp
                    )
                }
            }
        }
        // Trailing space keeps the last card off the bottom edge when scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}
