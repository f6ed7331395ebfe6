/*
 * Renders a static privacy policy as a dark, scrollable Compose layout. A file-level list of
 * sections, each with a title plus optional paragraphs and bullet items, is walked by
 * PrivacyPolicyScreen. It draws a fixed header, then each section under a divider, then a button
 * that opens a mail link to the contact address. StandalonePrivacyPolicyScreen wraps that content
 * with a top bar and back handling, and gives it the height left below the bar so its scrolling
 * works. Colors are shared file-level constants, and the two marked internal are also visible to
 * the rest of the module.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the whole scrolling body and also the standalone wrapper, so the area behind the top bar
 * and the content share one background.
 */
private val PRIVACY_BG = Color(0xFF0A0C10)
/**
 * Used only for the standalone top bar, which sets it apart from the body background.
 */
private val PRIVACY_SURFACE = Color(0xFF13161D)
/**
 * Color of every divider: the one under the top bar and the one that opens each section.
 */
private val PRIVACY_BORDER = Color(0xFF2A3045)
/**
 * Internal rather than private, so other files in the module can reuse it. Here it colors the
 * heading label, the bullet glyphs, the back icon and the contact link.
 */
internal val PRIVACY_ACCENT = Color(0xFF4EADC9)
/**
 * Internal like the accent color. Here it is used for the intro sentence, section titles and the
 * top bar title, while body text uses the muted color.
 */
internal val PRIVACY_TEXT = Color(0xFFE8EDF5)
/**
 * Secondary text color for the effective-date line and for every paragraph and bullet body.
 */
private val PRIVACY_MUTED = Color(0xFF98A4BA)

/**
 * Shown as the contact button's label and also placed after the mailto scheme when the button is
 * tapped, so changing it here updates both.
 */
private const val PRIVACY_CONTACT_EMAIL = "privacy@contact.example"
/**
 * Interpolated into the header line and not parsed. Any string works, and it is displayed exactly
 * as written.
 */
private const val PRIVACY_EFFECTIVE_DATE = "July 26, 2026"

/**
 * Order in this list is the on-screen order of sections. Within a section, all paragraphs always
 * render before all bullets, whatever order the arguments appear in. For example, "Data you enter"
 * passes bullets first, yet its paragraph shows above its six bullets. Sections that pass only one
 * of the two rely on the constructor's defaults for the other, and PrivacyPolicyScreen iterates
 * both with forEach. The last section's closing paragraph leads into the contact button rendered
 * after the loop.
 */
private val privacySections = listOf(
    PrivacySection(
        title = "At a glance",
        bullets = listOf(
            "PineapplePeps can be used without an account. Core tracking data is stored on your device. If Android system backup or device transfer is enabled, eligible local tracking data may also be backed up or transferred by Android; this is separate from PineapplePeps account sync.",
            "Google sign-in is optional. If you sign in, the app synchronizes the manual tracking data described below through Google Firebase.",
            "Health Connect access is optional and read-only. Imported Health Connect data stays in a separate database on your device and is excluded from Firebase sync, manual JSON exports, Android cloud backup, and Android device transfer.",
            "PineapplePeps does not contain advertising or analytics SDKs, and we do not sell personal or health data."
        )
    ),
    PrivacySection(
        title = "Data you enter",
        bullets = listOf(
            "Peptide names and settings, including default dose, unit, frequency, half-life, time-to-peak, display color, visibility, order, and reconstitution presets.",
            "Injection logs, including peptide, dose, unit, date and time, injection site, side effects, and notes.",
            "Weight entries and notes.",
            "Daily water, protein, calorie, and note entries.",
            "Goals, display preferences, reminder schedules, and other app settings.",
            "CSV or JSON data you choose to import."
        ),
        paragraphs = listOf(
            "The app stores information you choose to enter so it can provide its tracking, charting, reminder, calculation, import, export, and reporting features."
        )
    ),
    PrivacySection(
        title = "Optional account and cloud sync",
        paragraphs = listOf(
            "If you choose Sign in with Google, Google and Firebase Authentication process your Google account identity to authenticate you. This may include your email address, name, profile information, authentication tokens, and a Firebase user identifier.",
            "When signed in, PineapplePeps stores your peptides, injection logs, manually entered weights, daily logs, and app settings in Google Cloud Firestore under your Firebase user identifier. This is used only to back up and synchronize those records across your signed-in devices.",
            "Imported Health Connect records are intentionally excluded from Firebase synchronization."
        )
    ),
    PrivacySection(
        title = "Optional Health Connect data",
        paragraphs = listOf(
            "If you enable a Health Connect category and grant its Android permission, PineapplePeps reads the selected records so it can display health history, activity summaries, and charts alongside your tracking information. If you explicitly generate a report containing a weight chart or weight summary, the report may include imported Health Connect weight entries."
        ),
        bullets = listOf(
            "Weight and body composition: weight, body fat, lean body mass, bone mass, and body water mass.",
            "Sleep: sleep sessions and stages.",
            "Activity: steps, exercise sessions, distance, and active calories burned.",
            "Record details needed to display and de-duplicate the data, such as timestamps, units, source app, source device information, recording method, and Health Connect record identifier."
        )
    ),
    PrivacySection(
        title = "Optional bug reports",
        paragraphs = listOf(
            "If you submit a bug report, PineapplePeps sends the report to Google Cloud Firestore and emails a copy to the PineapplePeps support inbox. A report includes the title, app area, description, steps, expected behavior, optional contact email, a randomly generated installation identifier, report reference, time submitted, and your Firebase user identifier if you are signed in.",
            "Device diagnostics are off by default. If you explicitly select Include device diagnostics, the report also includes the app version, Android version, device manufacturer and model, locale, screen density, and whether you are signed in. Diagnostics do not include your tracking records or imported Health Connect records."
        )
    ),
    PrivacySection(
        title = "How data is used",
        bullets = listOf(
            "Provide the tracking, charting, reminder, calculator, import, export, report, Health Connect, and cross-device sync features you request.",
            "Authenticate signed-in users and keep each account's synchronized data separated.",
            "Investigate bug reports, respond when contact information is provided, protect the service, and maintain reliability.",
            "Comply with applicable law and enforce security when reasonably necessary."
        )
    ),
    PrivacySection(
        title = "Storage, backups, service providers, and sharing",
        paragraphs = listOf(
            "Local data is stored in PineapplePeps databases and preferences on your Android device.",
            "Android system backup and device transfer are separate from optional PineapplePeps account sync. When enabled in Android or device settings, Android may back up or transfer the PineapplePeps core tracking database, core app preferences such as display order and visibility, and reminder schedules. PineapplePeps excludes imported Health Connect records and preferences, along with other nonselected app and service state.",
            "Manual Data Transfer creates a JSON copy only when you request it. The JSON includes peptides, injection logs, manually entered weights, daily logs, and core settings. It does not include Health Connect imports, reminders, device preferences, or account and sign-in information. You control where the exported JSON is copied, stored, or shared.",
            "Optional sign-in and sync use Google Sign-In, Firebase Authentication, and Google Cloud Firestore. Optional bug reports use Cloud Firestore and an email delivery service. These providers may process technical service information, such as IP addresses, device or browser information, and security logs, under their own terms and privacy practices.",
            "PineapplePeps does not sell personal data, share data with advertising platforms or data brokers, or use Health Connect data for advertising, credit, or eligibility decisions. We may disclose information if required by law, to address fraud or security, or as part of a business transfer subject to appropriate safeguards.",
            "The app can open third-party websites when you choose an external link. Those websites receive ordinary connection information and operate under their own privacy policies."
        )
    ),
    PrivacySection(
        title = "Health Connect commitments",
        bullets = listOf(
            "Access is requested only after you choose a category, and only for the data types needed for the visible feature.",
            "PineapplePeps reads but does not write or delete records in the Health Connect store.",
            "Health Connect data is used only to provide or improve user-visible health history, summaries, and charts.",
            "Health Connect data is not transferred to Firebase, included in bug reports, sold, or used for advertising. Health Connect weight may be included in a report you explicitly generate; PineapplePeps does not automatically send that report anywhere.",
            "You can revoke access at any time in Health Connect or Android settings. You can remove PineapplePeps' imported copies from Manage My Data without deleting the source records in Health Connect."
        )
    ),
    PrivacySection(
        title = "Your choices and deletion",
        bullets = listOf(
            "Use PineapplePeps without signing in by choosing Continue on this device.",
            "Enable only the Health Connect categories you want, revoke their permissions in Android settings, or delete imported copies through Manage My Data.",
            "Export peptides, injection logs, manually entered weights, daily logs, and core settings as JSON, or generate a report. The JSON does not include Health Connect imports, reminders, device preferences, or account information. A report may include imported Health Connect weight when weight reporting is selected. You control where an exported copy is stored or shared.",
            "Delete individual records in the app. When signed in, supported record deletions synchronize to your other devices.",
            "Delete All Data removes shots, weights, daily logs, and imported Health Connect copies. When signed in, the shot, weight, and daily-log deletions are also sent to your synced account. Peptides, settings, and the Firebase account are retained.",
            "Signing out stops synchronization but does not delete local data, cloud data, or the Firebase account.",
            "Delete Account in Manage > Account & Sync asks you to confirm your Google identity, then permanently deletes your Firebase account and associated Firebase cloud data. The data already stored on that device is kept and PineapplePeps switches to local-only mode. Because local data is retained, it may remain in or later be included in an Android system backup according to your device backup settings. This does not delete your Google account.",
            "If you cannot access the app, you may request deletion of your Firebase account, associated cloud data, or a submitted bug report at the contact address below. Include enough information to locate and verify the account or bug-report reference. We may retain limited information when required for security, fraud prevention, legal compliance, or dispute resolution."
        )
    ),
    PrivacySection(
        title = "Retention",
        paragraphs = listOf(
            "Local data remains until you delete it, clear the app's storage, or uninstall the app, subject to any Android backup that you have enabled. Synchronized data remains in Firebase until you delete the applicable records or request account deletion. Bug reports are kept only as long as reasonably necessary to investigate, respond, maintain security and reliability, and meet legal obligations. Exported copies remain wherever you choose to save or share them."
        )
    ),
    PrivacySection(
        title = "Security",
        paragraphs = listOf(
            "We use Android app storage protections, authenticated per-user Firestore access rules, and encrypted network connections provided by Google and Firebase. No storage or transmission method is completely secure, so we cannot guarantee absolute security. Protect access to your device and Google account and avoid placing information you do not want processed in free-text fields."
        )
    ),
    PrivacySection(
        title = "Children",
        paragraphs = listOf(
            "PineapplePeps is intended for adults and is not directed to children under 18. We do not knowingly collect personal information from children. If you believe a child has provided personal information, contact us so we can investigate and delete it."
        )
    ),
    PrivacySection(
        title = "Changes and contact",
        paragraphs = listOf(
            "We may update this policy when the app or its data practices change. The effective date above will be revised, and material changes will be presented through the app or another appropriate notice.",
            "Example Apps Studio is the developer responsible for PineapplePeps and the data practices described in this policy. Questions, privacy requests, and deletion requests can be sent to:"
        )
    )
)

/**
 * Takes a caller-supplied modifier so a host can constrain its size. When used alone it fills the
 * available space and scrolls its own content.
 */
@Composable
fun PrivacyPolicyScreen(modifier: Modifier = Modifier) {
    // Read here, during composition, because CompositionLocals cannot be read inside the
    // non-composable onClick lambda below. The lambda captures this handler instead.
    val uriHandler = LocalUriHandler.current

    // Modifier order matters. The background is applied before verticalScroll, so it covers the
    // fixed viewport. The padding comes after it, so it is inside the scrolled content and scrolls
    // away with the first and last items. spacedBy adds 10dp between every direct child, including
    // the Spacers emitted in the loop.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PRIVACY_BG)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Small uppercase label with letter spacing, acting as an eyebrow above the date rather
        // than as the main title.
        Text(
            text = "PRIVACY POLICY",
            color = PRIVACY_ACCENT,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        // The only place the effective-date constant appears. The last section's text refers back
        // to this line as "the effective date above".
        Text(
            text = "Effective $PRIVACY_EFFECTIVE_DATE",
            color = PRIVACY_MUTED,
            fontSize = 12.sp
        )
        // Intro sentence in the primary text color, set apart from the muted section bodies.
        Text(
            text = "This Privacy Policy explains how PineapplePeps accesses, stores, uses, shares, retains, and deletes information when you use the Android app.",
            color = PRIVACY_TEXT,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )

        // Each section adds a fixed run of children to the Column: Spacer, divider, Spacer, title,
        // then one Text per paragraph and one Row per bullet. A section with two paragraphs and
        // three bullets therefore adds nine children.
        privacySections.forEach { section ->
            Spacer(Modifier.height(5.dp))
            // Combined with spacedBy, the 5dp Spacer above gives about 10 + 5 + 10 = 25dp between
            // the previous section's last item and this divider.
            HorizontalDivider(thickness = 1.dp, color = PRIVACY_BORDER)
            // Likewise, the gap from divider to title comes to about 10 + 3 + 10 = 23dp, slightly
            // tighter than the gap above, so the rule visually belongs to the title below it.
            Spacer(Modifier.height(3.dp))
            // Titles are bold and larger than the body text, but unlike the header label they are
            // not uppercased.
            Text(
                text = section.title,
                color = PRIVACY_TEXT,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Paragraphs come first, so a section mixing both kinds, such as the Health Connect
            // one, shows its explanation before its list.
            section.paragraphs.forEach { paragraph ->
                Text(
                    text = paragraph,
                    color = PRIVACY_MUTED,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
            // Each bullet is a Row, so the glyph sits beside the text rather than inline with it.
            // A wrapped line therefore starts under the text, not under the glyph.
            section.bullets.forEach { bullet ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The glyph gets only its natural width plus 8dp end padding, and it is not
                    // weighted.
                    Text(
                        text = "•",
                        color = PRIVACY_ACCENT,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                    // weight(1f) gives this Text all the Row width left after the glyph, which
                    // makes long bullets wrap inside that column. Without it, the text could claim
                    // the full width and the hanging indent would be lost.
                    Text(
                        text = bullet,
                        color = PRIVACY_MUTED,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        // runCatching discards any exception from openUri, for example when no app can handle the
        // mailto link. In that case the tap has no visible effect instead of crashing the screen.
        TextButton(
            onClick = {
                runCatching { uriHandler.openUri("mailto:$PRIVACY_CONTACT_EMAIL") }
            },
            modifier = Modifier.align(Alignment.Start)
        ) {
            // Label and link target come from the same constant, so the text shown always matches
            // the address the mail intent receives.
            Text(
                PRIVACY_CONTACT_EMAIL,
                color = PRIVACY_ACCENT,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Trailing room after the button: spacedBy adds 10dp before this Spacer, and the Column's
        // 16dp vertical padding follows it.
        Spacer(Modifier.height(18.dp))
    }
}

/**
 * Full-screen host for PrivacyPolicyScreen with its own header. The caller decides what happens on
 * back through onBack, which both the system back gesture and the arrow button invoke.
 */
@Composable
fun StandalonePrivacyPolicyScreen(onBack: () -> Unit) {
    // While this screen is composed, the system back action is intercepted and routed to onBack,
    // the same callback the arrow uses, so both exits behave the same.
    BackHandler(onBack = onBack)
    // The outer Column does not scroll. Only the inner policy content does, which keeps the top
    // bar pinned while the body scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PRIVACY_BG)
    ) {
        // The top bar uses the surface color and vertically centers the icon button with the
        // title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PRIVACY_SURFACE)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button is 32dp and the icon inside it is 16dp, which leaves the arrow centered
            // with space around it.
            IconButton(onClick = onBack, modifier = Modifier.size(32.dp)) {
                // contentDescription gives accessibility services a label for this icon-only
                // control.
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = PRIVACY_ACCENT,
                    modifier = Modifier.size(16.dp)
                )
            }
            // Horizontal gap between the back button and the title. Spacer.size sets both
            // dimensions, but in a Row only the width changes the layout.
            Spacer(Modifier.size(10.dp))
            // The title is in title case here, while the content below has its own small uppercase
            // label, so the page shows both.
            Text(
                text = "Privacy Policy",
                color = PRIVACY_TEXT,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Separates the fixed bar from the scrolling body, using the same border color as the
        // section dividers.
        HorizontalDivider(thickness = 1.dp, color = PRIVACY_BORDER)
        // weight(1f) gives the policy the height left under the bar and divider. That bounded
        // height is what lets its verticalScroll work and its fillMaxSize stop at the screen edge.
        PrivacyPolicyScreen(modifier = Modifier.weight(1f))
    }
}
