/*
 * Builds a two-level settings hub: a scrollable landing list of grouped rows and, once a row is
 * tapped, the matching sub-screen shown in place of that list. ManageScreen holds the chosen row
 * in one saveable state value. The header, the system back handler and the body all read that
 * value, and setting it back to null returns to the list. The landing list walks ManageRow.entries
 * grouped by section and reports a tap through onSelect, which writes that state. Peptide and shot
 * counts in the header come from view-model flows collected as Compose state.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.BuildConfig
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

/**
 * File-private tints for surfaces, borders, secondary text and the destructive row.
 */
private val SURF   = Color(0xFF13161D)
private val BORDER = Color(0xFF2A3045)
private val MUTED  = Color(0xFF98A4BA)
private val DANGER = Color(0xFFFF7B83)

/**
 * onEditShot is forwarded only to the shot history sub-screen and onAccountDeleted only to the
 * account sync sub-screen. Both default to no-ops, so callers that omit them get taps that do
 * nothing.
 */
@Composable
fun ManageScreen(
    vm: TrackerViewModel,
    onEditShot: (Shot) -> Unit = {},
    onAccountDeleted: () -> Unit = {}
) {
    // collectAsState recomposes this screen on every emission, so the header counts track the view
    // model without manual refresh.
    val peptides by vm.orderedPeptides.collectAsState()
    val shots by vm.shots.collectAsState()
    // rememberSaveable stores the enum value in saved state, so an open sub-screen survives
    // rotation and process recreation. Null means the landing list is showing.
    var selected by rememberSaveable { mutableStateOf<ManageRow?>(null) }

    // Enabled only while a sub-screen is open. On the landing list the back press therefore falls
    // through to outer handlers instead of being swallowed here.
    BackHandler(enabled = selected != null) { selected = null }

    Column(Modifier.fillMaxSize().background(BG)) {
        // ── Header ─────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(SURF).padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header shows a back button and the row label inside a sub-screen, and a title
            // with counts on the landing list.
            if (selected != null) {
                IconButton(onClick = { selected = null }, modifier = Modifier.size(28.dp)) {
                    Text("←")
                }
                Spacer(Modifier.width(10.dp))
                // The !! is needed because a delegated var cannot be smart-cast. The enclosing
                // null check guarantees a value at this point.
                Text(
                    selected!!.label,
                    color      = TEXT,
                    fontSize   = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Column {
                    Text("Manage", color = TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Sizes are inserted as-is, so 3 peptides and 12 shots read "3 peptides · 12
                    // shots".
                    Text(
                        "${peptides.size} peptides · ${shots.size} shots",
                        color = MUTED, fontSize = 12.sp
                    )
                }
            }
        }
        // Drawn in both states, so the divider always separates the header from the body.
        HorizontalDivider(thickness = 1.dp, color = BORDER)

        // Each ManageRow entry plus null has a branch. Adding an entry to ManageRow therefore
        // requires adding its destination here.
        when (selected) {
            // A tap in the list sets selected, which recomposes this when and swaps the list for
            // the chosen sub-screen.
            null -> ManageLandingList(onSelect = { selected = it })
            ManageRow.HEALTH_CONNECT -> HealthConnectScreen(vm)
            ManageRow.PEPTIDES -> PeptidesScreen(vm)
            ManageRow.HISTORY -> ShotHistoryScreen(vm, onEditShot)
            ManageRow.REFERENCE -> ReferenceScreen(vm)
            ManageRow.CUSTOMIZE -> CustomizeScreen(vm)
            ManageRow.ACCOUNT_SYNC -> AccountSyncScreen(vm, onAccountDeleted)
            ManageRow.BUG_REPORT -> BugReportScreen()
            ManageRow.APP_UPDATES -> AppUpdatesScreen(vm)
            ManageRow.IMPORT_EXPORT -> ImportExportScreen(vm)
            ManageRow.MANAGE_DATA -> ManageDataScreen(vm)
            ManageRow.PRIVACY -> PrivacyPolicyScreen()
            ManageRow.CHANGELOG -> ChangelogScreen()
        }
    }
}

// ── Landing list: rows grouped by section, each section in one card ─────────────
@Composable
private fun ManageLandingList(onSelect: (ManageRow) -> Unit) {
    // The footer sits inside this scrolling column, so it appears only after the last section
    // card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
            .padding(top = 6.dp)
    ) {
        // groupBy keeps keys in first-seen order and rows in enum order. For entries A(x), B(y),
        // C(x), section x shows A then C, and section y follows with B.
        ManageRow.entries.groupBy { it.section }.forEach { (section, rows) ->

            ManageSectionLabel(section)

            // All rows of the section inside one card
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .border(1.dp, BORDER, RoundedCornerShape(14.dp)),
                shape    = RoundedCornerShape(14.dp),
                color    = SURF,
                tonalElevation = 0.dp
            ) {
                Column {
                    // The index is used only to decide whether a separator follows this row.
                    rows.forEachIndexed { idx, row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(row) }
                                .padding(horizontal = 14.dp, vertical = 13.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Icon square — 38 dp, accent 10% alpha bg (DANGER for destructive row)
                            Box(
                                modifier = Modifier
                                    .size(38.dp)
                                    .background(
                                        if (row == ManageRow.MANAGE_DATA) DANGER.copy(alpha = 0.1f)
                                        else ACCENT.copy(alpha = 0.1f),
                                        RoundedCornerShape(10.dp)
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // MANAGE_DATA is checked separately for the box background, this
                                // tint and the label colour. A second destructive row would need
                                // all three checks.
                                Icon(
                                    imageVector        = row.icon,
                                    contentDescription = null,
                                    modifier           = Modifier.size(20.dp),
                                    tint               = if (row == ManageRow.MANAGE_DATA) DANGER else ACCENT
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text column whatever width remains, which keeps
                            // the chevron pinned to the right edge even when the supporting text
                            // wraps.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    row.label,
                                    color      = if (row == ManageRow.MANAGE_DATA) DANGER else TEXT,
                                    fontSize   = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Spacer(Modifier.height(2.dp))
                                // Supporting text is not line-limited, so long copy wraps and
                                // makes the row taller.
                                Text(row.supportingText, color = MUTED, fontSize = 11.sp, lineHeight = 15.sp)
                            }
                            Spacer(Modifier.width(8.dp))
                            Icon(
                                imageVector        = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                contentDescription = null,
                                modifier           = Modifier.size(20.dp),
                                tint               = MUTED
                            )
                        }
                        // Separator: 1 dp, BORDER at 75% alpha — skip for last row in section
                        if (idx < rows.lastIndex) {
                            // The inset lines the separator up with the text column. If the row
                            // padding, icon box or spacer width changes, this start padding must
                            // change with them.
                            HorizontalDivider(
                                modifier  = Modifier.padding(start = 64.dp),  // 14+38+12
                                thickness = 1.dp,
                                color     = BORDER.copy(alpha = 0.75f)
                            )
                        }
                    }
                }
            }
        }

        // ── Footer — "RESEARCH USE ONLY" pill + version + disclaimer ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // "RESEARCH USE ONLY" pill — corner 20, MUTED text
            Box(
                modifier = Modifier
                    .background(Color(0xFF1A1E28), RoundedCornerShape(20.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp)
            ) {
                // The pill's own padding and the 20 dp rounded background give it its capsule
                // shape around this label.
                Text(
                    "RESEARCH USE ONLY",
                    color = MUTED,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp
                )
            }

            // The version line below reads VERSION_NAME and VERSION_CODE from the build-generated
            // BuildConfig, so it always matches the installed build.
            Spacer(Modifier.height(10.dp))

            // Version line
            Text(
                "PineapplePeps v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                color = MUTED,
                fontSize = 11.sp
            )

            // Equal 10 dp gaps separate the pill, the version line and the disclaimer.
            Spacer(Modifier.height(10.dp))

            // Disclaimer — centred, multi-line
            Text(
                "This app is for informational and tracking purposes only. " +
                "It is not a substitute for medical advice, diagnosis, or treatment " +
                "from a licensed healthcare provider. Dosing calculations are provided " +
                "for reference only — always verify independently before use.",
                modifier      = Modifier.padding(horizontal = 8.dp),
                color         = Color(0xFF4A5268),
                fontSize      = 10.sp,
                textAlign     = TextAlign.Center,
                lineHeight    = 14.sp
            )
        }
    }
}

// ── Section label ──────────────────────────────────────────────────────────────
@Composable
private fun ManageSectionLabel(text: String) {
    // Kotlin's uppercase() is locale-invariant, so section labels render the same on every device
    // language. The text is the section value passed in from each ManageRow group.
    Text(
        text       = text.uppercase(),
        modifier   = Modifier.padding(start = 18.dp, end = 0.dp, top = 12.dp, bottom = 7.dp),
        color      = MUTED,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.9.sp
    )
}
