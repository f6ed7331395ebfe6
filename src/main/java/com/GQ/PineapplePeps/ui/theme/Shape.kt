/*
 * Defines the Material 3 corner shapes, with rounding growing from 6 dp for extraSmall to 28 dp
 * for extraLarge; the theme passes them to MaterialTheme.
 */
package com.GQ.PineapplePeps.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val Shapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)
