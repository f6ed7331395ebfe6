/*
 * Holds the app's release history as fixed, in-memory data: one top-level read-only value pairs
 * each version string with the notes written for that release. Nothing here computes, filters or
 * loads anything, so the list behaves exactly as written in source. Releases run newest first,
 * from 4.9.1 at the top down to 4.0.0 at the end, and the position in the list is the only
 * ordering the data carries. Notes from 4.3.9 and earlier begin with an emoji, while newer notes
 * are plain sentences. Callers receive the text unchanged.
 */
package com.GQ.PineapplePeps.util

/**
 * Declared as a List of Pair rather than a Map, so entries keep the order written and nothing
 * rejects a repeated version string. A lookup by version has to scan the list, and the first match
 * would win. The version keys are plain strings, so only list position orders them: compared as
 * text, "4.10.0" would sort before "4.9.1". Only the versions listed have entries, so 4.5.5 and
 * 4.4.4, for example, have none. listOf returns a read-only view, so callers cannot add or remove
 * releases through this reference. A new release goes at the top to keep the newest-first order.
 */
val AppChangelog: List<Pair<String, List<String>>> = listOf(
    "4.9.1" to listOf(
        "Protected backup restores with complete validation and atomic replacement, including notes, settings, and calculator presets",
        "Separated local data by account and added a durable sync queue with conflict review and deletion protection",
        "Corrected fractional blend draws, mixed-unit levels, small-number displays, report averages, and model history",
        "Unified dose cadence across reminders and tracking, including split-week intervals and daylight saving changes",
        "Preserved distinct CSV records and custom peptide definitions; required a choice for unlabeled weight units",
        "Retained unfinished forms, confirmed saves after local storage, and improved Health Connect refresh and deletion handling"
    ),
    "4.9.0" to listOf(
        "Restored a dedicated single-peptide reconstitution calculator alongside the existing blend calculator",
        "Calculated concentration, draw volume, U-100 syringe units, and estimated doses per vial in mg or mcg",
        "Kept single-peptide presets compatible with Android and web settings sync",
        "Added clearer calculation safety guidance"
    ),
    "4.8.1" to listOf(
        "Kept reminder weekdays anchored to the latest logged shot instead of the day reminder settings were edited",
        "Rebuilt enabled reminders automatically after frequency, shot-history, sync, restore, or visibility changes",
        "Made day counts on Home and Charts match the local calendar date of the logged shot"
    ),
    "4.8.0" to listOf(
        "Synced peptide visibility across Android and the signed-in web app",
        "Migrated existing device-only hidden peptide choices into account settings",
        "Kept hidden peptides out of Home, Log shot, Charts, and Android reminders while preserving history and reports",
        "Added twice-weekly update checks, a persistent in-app update notice, and one optional Android notification per version",
        "Added a manual update check in Manage while keeping every download and installation user-controlled"
    ),
    "4.7.0" to listOf(
        "Rebuilt the blend calculator around one shared syringe draw",
        "Added separate workflows for pre-blended vials and combining separate vials",
        "Added GLOW, KLOW, and Wolverine starting presets, fixed-ratio verification, and transfer guidance",
        "Kept existing calculator presets compatible while syncing the new blend settings with the web app"
    ),
    "4.6.2" to listOf(
        "Adjusted Tirzepatide modeled levels using the published 80% mean bioavailability",
        "Made the Retatrutide assumption explicit: its absolute bioavailability is unpublished, so its estimate remains unadjusted (equivalent to assuming 100%)",
        "Clarified that the combined total is a conditional guess, not physical drug mass, medication effect, or dosing guidance"
    ),
    "4.6.1" to listOf(
        "Corrected Retatrutide modeled levels by removing a peak adjustment that inflated the estimate",
        "Kept the evidence-backed 24-hour representative Retatrutide peak timing instead of averaging range endpoints",
        "Placed Tirzepatide and Retatrutide estimates on one consistent dose-history scale across Home, charts, widget, and printable reports",
        "Kept the combined total as a clearly labeled guess and removed user-facing plasma concentration values",
        "Reorganized Import / Export so CSV tools stay together, JSON backup and restore stay together, and primary actions use consistent styling"
    ),
    "4.6.0" to listOf(
        "Added injection-site management in Manage > Customize, including add, rename, and delete controls",
        "Kept historical injection records unchanged when a saved site choice is renamed or removed",
        "Included customized injection sites in JSON backup and account settings sync",
        "Restored CSV export for injection and manually entered weight history",
        "Restored direct JSON file selection while keeping paste-based restore available",
        "Reconciled Tirzepatide and Retatrutide displays around a shared peak-normalized modeled mg estimate",
        "Applied the same modeled levels to the Dashboard, charts, widget, and printable reports",
        "Kept raw ng/mL values in model details and added clear warnings that estimates are not drug remaining, measured blood levels, effects, or dosing guidance"
    ),
    "4.5.8" to listOf(
        "Replaced GLP-1 milligrams-remaining estimates with rough modeled plasma concentration guesses in ng/mL",
        "Kept the total as a simple sum of the Tirzepatide and Retatrutide concentration guesses, with an explicit warning that it does not measure combined effect, potency, or safety",
        "Added published-data checks for the Tirzepatide and Retatrutide models and clarified that these estimates are not blood-test results",
        "Kept What's New unread until it is actually dismissed, so the release notes cannot disappear after a background or locked-screen launch"
    ),
    "4.5.7" to listOf(
    	"Added branded adaptive app icons for Samsung and Android system surfaces",
		"Kept transparent legacy artwork available for compatible launcher icon themes",
		"Aligned the launcher, sidebar, and Recent apps artwork across every selectable color"
    ),
    "4.5.6" to listOf(
        "Refined launcher icon resources while validating Samsung sidebar and Recent apps behavior",
        "Preserved transparent neon artwork for launcher and icon-theme customization"
    ),
    "4.5.4" to listOf(
        "Moved the notification permission request from startup to the first reminder you enable",
        "Kept reminders off when notification permission is declined",
        "Prevented reminder workers from attempting notifications without permission"
    ),
    "4.5.3" to listOf(
        "Changed bug-report device diagnostics to require explicit opt-in",
        "Reset diagnostic consent after each successful bug report",
        "Clarified diagnostic consent in the bug-report form and privacy policy"
    ),
    "4.5.2" to listOf(
        "Made report previews safer when imported or synced data contains special characters",
        "Applied the report date range consistently to injections, weights, and daily logs",
        "Added a clear summary of included records, including weights from Health Connect",
        "Improved responsiveness and reliability when generating, previewing, and printing large reports"
    ),
    "4.5.1" to listOf(
        "Kept focused fields visible and scrollable above the keyboard",
        "Hidden bottom navigation while typing to provide more usable form space"
    ),
    "4.5.0" to listOf(
        "Rebuilt Tirzepatide estimates with the FDA two-compartment population PK model",
        "Removed the unsupported Tirzepatide-derived bioavailability adjustment from Retatrutide estimates",
        "Estimated levels now refresh automatically while the Dashboard remains open",
        "Editing a logged shot now preserves its saved dose and unit",
        "Corrected AM/PM times and same-file duplicate detection when importing shot CSV files"
    ),
    "4.4.9" to listOf(
        "Added a dedicated Last 24h range to the estimated concentration chart",
        "Prevented rapid double taps from logging or updating the same shot twice"
    ),
    "4.4.8" to listOf(
        "Clarified the differences between manual JSON transfer, Firebase sync, and Android system backup",
        "Limited Android backup and device transfer to intended tracking data, core preferences, and reminders"
    ),
    "4.4.7" to listOf(
        "Restored the confirmation popup after logging or updating a shot"
    ),
    "4.4.6" to listOf(
        "Corrected Tirz and Reta estimated active levels to account for systemic bioavailability",
        "Fixed peptide edits sometimes appearing to require a second save",
        "Polished UI details across shot logging, Manage, account sync, and privacy screens"
    ),
    "4.4.5" to listOf(
        "Restored Manage access to Android's Health Connect app list",
        "Clarified where to review PineapplePeps and source-app access"
    ),
    "4.4.3" to listOf(
        "Merged non-overlapping history when users change health devices or source apps",
        "Prevented duplicate activity totals and overlapping sleep or exercise sessions",
        "Added developer-enforced exclusions for unsupported data sources"
    ),
    "4.4.2" to listOf(
        "Added a clear privacy, permissions, and data-reliability notice each time Health Connect is opened",
        "Clarified why non-health-branded apps can appear in Android's Health Connect app list",
        "Confirmed that Health Connect imports exclude clinical records such as labs, medications, and visit notes"
    ),
    "4.4.1" to listOf(
        "Refreshed the dark visual system with clearer typography, contrast, and surfaces",
        "Replaced navigation glyphs and Manage emojis with consistent icons and grouped settings",
        "Polished the Dashboard with clearer weight trends and evenly sized Today gauges",
        "Updated sign-in with PineapplePeps artwork and clearer account choices"
    ),
    "4.4.0" to listOf(
        "Fixed Google sign-in on fresh installs with the proper account-picker flow",
        "Health Connect import for weight, body composition, sleep, and activity",
        "Independent category toggles, preferred sources, manual sync, and history import",
        "Imported health records stay local and remain separate from account sync and backups"
    ),
    "4.3.9" to listOf(
        "🐛 Fixed a startup crash caused by invalid peptide half-life or time-to-peak data",
        "🛡️ Safely repairs malformed peptide values restored from backups, imports, or cloud sync"
    ),
    "4.3.8" to listOf(
        "📧 Bug report notifications now use the dedicated PineapplePeps Gmail sender",
        "🐛 New in-app bug reporting from Manage, with optional privacy-safe device diagnostics",
        "🧪 Save, load, and delete reconstitution calculator presets",
        "💾 Reconstitution presets are now included in JSON backups",
        "☁️ Settings and presets now sync across devices",
        "🔄 Sync Now now resends settings and reconstitution presets",
        "🛠️ Improved backup and sync reliability with regression tests"
    ),
    "4.3.2" to listOf(
        "🎨 Fixed white rings around icons in the App Icon selector"
    ),
    "4.3.1" to listOf(
        "🔬 Research-use disclaimer + version/build info restored at the bottom of Manage",
        "🔔 Changelog is now its own row in Manage — full history, always available"
    ),
    "4.3.0" to listOf(
        "🗂️ Manage tab redesigned — 7 clear rows instead of crowded tabs",
        "⏰ Reminders now live inside each peptide's own editor — no more duplicate interval picker",
        "🎨 New Customize screen — App Icon, 12/24H, and Pills/Dropdowns all in one place"
    ),
    "4.2.4" to listOf(
        "🎯 Removed dropdown arrows on Hour/AM-PM/Min — centered text, full width for the value"
    ),
    "4.2.2" to listOf(
        "🎯 Fixed clipped Hour/AM-PM/Min values on Log Shot — shorter date format, tighter dropdowns"
    ),
    "4.2.1" to listOf(
        "🐛 Fixed Import tab crash from the new App Icon picker (Classic icon preview)",
        "🎯 Log Shot date/time fields now properly line up",
        "🐛 Log Shot's own time picker now respects the 12/24H setting too"
    ),
    "4.2.0" to listOf(
        "🎨 App icon picker — 7 designs to choose from, right in Manage"
    ),
    "4.1.3" to listOf(
        "🗑️ Delete All Data now wipes cloud too — permanent across every synced device",
        "🔓 Skip sign-in — use PineapplePeps fully offline, sync in later from Manage",
        "🐛 Fixed 12/24H toggle not applying to the reminder time picker",
        "📊 Dashboard stats (Water, Protein, Calories, Weight) now tap through to Health",
        "🎯 Log Shot date and time fields now align properly",
        "⚖️ Optional weight entry right from the Log Shot screen",
        "🗂️ Changelog now grouped by version"
    ),
    "4.0.0" to listOf(
        "✏️ Edit shots from History and Calendar",
        "📊 Pinch to zoom + double-tap reset on all charts",
        "🔬 Concentration chart scrubber — drag to see levels at any point",
        "⛶ Full-screen mode for any chart",
        "📋 Report config — choose peptides, date range, and sections",
        "🧪 Reconstitution calculator with blend support (up to 4 peptides)",
        "⏰ Custom reminder intervals — every 6 days, etc.",
        "💊 Pills / Dropdowns toggle on Log screen",
        "🙈 Hidden peptides excluded from Concentration chart and Reminders",
        "🕐 12/24H time setting moved to Manage → Remind",
        "📅 Custom frequency in peptide editor (Every X days)",
        "🔬 Tirz & Reta PK parameters verified against published data — Reta tmax revised 48h→24h",
        "🟦 Home screen widget — active levels, next dose countdown, quick log button",
        "📈 Chart time range and view selection remembered across tab switches",
        "🔔 Changelog popup on first launch after update",
        "☁️ Google sign-in — sync your data seamlessly across all your devices"
    )
)
