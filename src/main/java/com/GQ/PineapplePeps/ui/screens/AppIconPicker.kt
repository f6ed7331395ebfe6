/*
 * Renders a settings panel for choosing the launcher icon from `AppIconManager.icons`, laid out in
 * rows of four tiles. `AppIconPicker` seeds the selected icon from `AppIconManager.currentIcon`.
 * Each tile click goes through `AppIconManager.setIcon`, and the selection only moves when that
 * call returns true; otherwise a Toast is shown. `IconChoice` draws one tile: it rasterizes the
 * icon's preview drawable, overlays a check badge when selected, and shows the color's two
 * swatches and label underneath.
 */
package com.GQ.PineapplePeps.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.GQ.PineapplePeps.util.AppIconManager

/**
 * Dark palette shared by both composables; each literal is ARGB with full alpha (0xFF).
 */
private val IconPickerSurface = Color(0xFF13161D)
private val IconPickerBorder = Color(0xFF2A3045)
private val IconPickerAccent = Color(0xFF4EADC9)
private val IconPickerText = Color(0xFFE8EDF5)
private val IconPickerMuted = Color(0xFF6B7690)

/**
 * The "App icon" picker: a grid of the available icons, four per row. Tapping one
 * applies it via [AppIconManager.setIcon].
 */
@Composable
fun AppIconPicker() {
    val context = LocalContext.current
    // `remember` without keys reads the current icon once and keeps it across recompositions, so
    // from then on only a successful tap in this panel changes it.
    var current by remember { mutableStateOf(AppIconManager.currentIcon(context)) }

    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(IconPickerSurface)
            .border(1.dp, IconPickerBorder, RoundedCornerShape(12.dp))
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Choose a color combination. The launcher may take a moment to refresh.",
            color = IconPickerMuted,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(14.dp))

        // Four icons per row, each with an equal weight so the columns line up.
        for (group in AppIconManager.icons.chunked(4)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // `chunked(4)` splits the list into rows, for example 10 icons give rows of 4, 4
                // and 2.
                for (variant in group) {
                    val selected = current == variant
                    // `weight(1f)` divides the width of this Row equally among the tiles in the
                    // same row. Tapping the tile that is already current returns early, so
                    // `setIcon` is not called again for the same icon.
                    IconChoice(
                        icon = variant,
                        selected = selected,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (current == variant) return@IconChoice
                            val ok = AppIconManager.setIcon(context, variant)
                            if (ok) {
                                // The state changes only after `setIcon` reports success, so the
                                // highlighted tile and footer reflect what was applied;
                                // recomposition then moves the check badge.
                                current = variant
                            } else {
                                // On failure `current` is left unchanged, so the previously
                                // selected tile stays highlighted.
                                Toast.makeText(
                                    context,
                                    "Couldn’t change the app icon.",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The footer names both the family and the color, while each tile only labels its color.
        Text(
            text = "Current: ${current.family.label} · ${current.color.label}",
            color = IconPickerText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

/**
 * One selectable tile: a square preview with an optional check badge, then two color dots and the
 * color label. `selected` drives the border, background, badge and label styling, and `onClick` is
 * passed straight to `selectable`.
 */
@Composable
private fun IconChoice(
    icon: AppIconManager.AppIcon,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    // Render the preview drawable into a static 256x256 bitmap once per resource.
    val bitmap = remember(icon.previewRes) {
        // If the resource can't be loaded as a drawable the lambda yields null, and the tile then
        // shows no image (see the null check below).
        val drawable = ContextCompat.getDrawable(context, icon.previewRes)
            ?: return@remember null
        // A fixed 256x256 bitmap regardless of screen density; `Image` scales it to fill the
        // square box. ARGB_8888 keeps the drawable's alpha channel.
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        // A drawable paints within its bounds, which start empty, so without `setBounds` nothing
        // would be drawn into the bitmap.
        drawable.setBounds(0, 0, 256, 256)
        drawable.draw(Canvas(bmp))
        bmp.asImageBitmap()
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .then(
                if (selected) Modifier
                    .background(IconPickerAccent.copy(alpha = 0.10f))
                    .border(1.dp, IconPickerAccent, RoundedCornerShape(12.dp))
                else Modifier.border(1.dp, Color.Transparent, RoundedCornerShape(12.dp)),
            )
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // `fillMaxWidth` plus `aspectRatio(1f)` makes the preview a square as wide as the tile.
        // `TopEnd` places the badge in the top-right corner over the full-size image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.TopEnd,
        ) {
            // The `remember` block returns null when the drawable is missing; in that case the box
            // stays empty but keeps its square size.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = icon.contentDescription,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The check badge is drawn after the image, so it sits on top of it.
            if (selected) {
                Box(
                    modifier = Modifier
                        .padding(4.dp)
                        .size(20.dp)
                        .background(IconPickerAccent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = "Selected",
                        tint = Color(0xFF071015),
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Two 7dp dots show the color's `primaryArgb` and `secondaryArgb`, which are passed to
        // `Color` as packed ARGB values.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(Color(icon.color.primaryArgb), CircleShape),
            )
            Spacer(Modifier.width(2.dp))
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(Color(icon.color.secondaryArgb), CircleShape),
            )
            Spacer(Modifier.width(4.dp))
            // `maxLines` 2 lets a longer color name wrap onto a second line in the narrow tile
            // instead of stopping after one.
            Text(
                text = icon.color.label,
                color = if (selected) IconPickerAccent else IconPickerMuted,
                fontSize = 9.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                lineHeight = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}
