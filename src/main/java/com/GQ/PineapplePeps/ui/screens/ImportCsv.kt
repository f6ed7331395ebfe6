/*
 * Turns a user-picked CSV file into a preview of shots, weights and new peptides without storing
 * anything. importCsv reads the document on the IO dispatcher and parses it on the Default
 * dispatcher with parseGLP1CSV. It then drops rows that are already stored or repeated in the
 * file, and puts the result in importResult; a failure sets importError instead. Parsing finds
 * columns by header name, splits the text with csvRows, and turns date and time cells into epoch
 * milliseconds with csvTimestamp, trying fixed format lists in order. importResult and importError
 * are the only states written.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_COLOR_HEX
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_HALF_LIFE_HOURS
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_TMAX_HOURS

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The current values of peptides, csvWeightUnit, shots and weights are read only after the file
 * has been loaded, so they reflect the state at that point.
 */
suspend fun importCsv(
    context: Context,
    uri: Uri,
    peptides: State<List<Peptide>>,
    csvWeightUnit: MutableState<String>,
    shots: State<List<Shot>>,
    weights: State<List<WeightEntry>>,
    importResult: MutableState<ImportResult?>,
    importError: MutableState<String?>
) {
    try {
        val content = withContext(Dispatchers.IO) {
            context.readTransferFile(uri)
        }
        val result = withContext(Dispatchers.Default) {
            parseGLP1CSV(
                csvContent = content,
                existingPeptides = peptides.value,
                weightUnit = csvWeightUnit.value
            )
        }
        // Dedupe against existing data
        importResult.value = result.copy(
            shots   = dedupeShots(result.shots, shots.value),
            weights = dedupeWeights(result.weights, weights.value)
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of being shown as a
        // parse error; this catch must stay before the Exception catch, which would otherwise
        // swallow it.
        throw e
    } catch (e: Exception) {
        // Any read or parse failure, including the require and unit-choice errors from
        // parseGLP1CSV, becomes this message, and importResult keeps its earlier value.
        importError.value = "Parse error: ${e.message}"
    }
}

/** Reads the whole selected document as UTF-8 text. */
internal fun Context.readTransferFile(uri: Uri): String =
    contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: throw IllegalStateException("Unable to open the selected file.")

/**
 * Kilogram weights are multiplied by this to get the lbs that WeightEntry stores.
 */
private const val LBS_PER_KG = 2.20462262

/**
 * Tried in order on the date and time cells joined by a space, and the first that parses wins;
 * Locale.US makes the AM/PM markers parse as English.
 */
private val CSV_DATE_TIME_FORMATS = listOf(
    "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm",
    "M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy HH:mm:ss", "M/d/yyyy HH:mm"
).map { DateTimeFormatter.ofPattern(it, Locale.US) }
/**
 * Used on the date cell alone when no combined date-time format fits.
 */
private val CSV_DATE_FORMATS = listOf("yyyy-MM-dd", "M/d/yyyy").map { DateTimeFormatter.ofPattern(it, Locale.US) }
/**
 * Applied to the upper-cased time cell, so "2:30 pm" parses with the h:mm a pattern.
 */
private val CSV_TIME_FORMATS = listOf("h:mm:ss a", "h:mm a", "H:mm:ss", "H:mm").map { DateTimeFormatter.ofPattern(it, Locale.US) }

/**
 * Reads a CSV of shots and weights by its header names. Medications are matched to existing
 * peptides by name or id; unknown ones become new peptides. Rows of a medication whose date or dose
 * can't be read are skipped and the medication is listed in skippedMeds. Weights are stored in lbs:
 * a "kg"/"lbs" header label wins, else weightUnit ("lbs" or "kg") must be chosen.
 */
fun parseGLP1CSV(csvContent: String, existingPeptides: List<Peptide>, weightUnit: String): ImportResult {
    // A leading byte order mark is removed so the first header still matches. Rows whose cells are
    // all blank are dropped, such as a line of bare commas.
    val rows = csvRows(csvContent.removePrefix("\uFEFF")).filter { row -> row.any { it.isNotBlank() } }
    val header = rows.firstOrNull()?.map { it.trim().lowercase(Locale.US) } ?: emptyList()
    // A header matches a name exactly or with a parenthesised suffix, so "weight (kg)" finds the
    // weight column. The first matching header wins, and the result is -1 when none match.
    fun column(vararg names: String) = header.indexOfFirst { h -> names.any { h == it || h.startsWith("$it (") } }
    val dateCol = column("date", "datetime", "date/time", "timestamp")
    val timeCol = column("time")
    val medCol = column("medication", "peptide", "drug")
    val doseCol = column("dose", "dosage")
    val unitCol = column("unit", "dose unit")
    val siteCol = column("site", "injection site")
    val effectsCol = column("side effects", "side effect")
    val notesCol = column("notes", "note")
    val weightCol = column("weight")
    // Shots are read only when both a medication column and a dose column exist.
    val hasShots = medCol >= 0 && doseCol >= 0
    // A failing check throws IllegalArgumentException, which importCsv turns into importError.
    require(dateCol >= 0 && (hasShots || weightCol >= 0)) {
        "No recognised columns. The CSV needs a Date column and Medication and Dose or Weight columns."
    }
    val weightHeader = if (weightCol >= 0) header[weightCol] else ""
    // A header label decides first, and "kg" is checked before "lb". weightUnit is consulted only
    // when the weight header has no unit, and a file without a weight column needs no choice at
    // all.
    val weightInKg = when {
        "kg" in weightHeader -> true
        "lb" in weightHeader -> false
        weightCol < 0 -> false
        else -> when (weightUnit.lowercase(Locale.US)) {
            "kg" -> true
            "lbs" -> false
            else -> throw IllegalArgumentException("Choose whether the CSV weights are in lbs or kg.")
        }
    }

    // Each peptide is keyed by its trimmed lower-case name and by its lower-case id. toMap keeps
    // the last pair for a key, so reversing first makes the earliest peptide win when keys
    // collide.
    val peptidesByName = existingPeptides.flatMap { listOf(it.name.trim().lowercase(Locale.US) to it, it.id.lowercase(Locale.US) to it) }
        .reversed().toMap().toMutableMap()
    val newPeptides = mutableListOf<Peptide>()
    // A linked set keeps each skipped medication once, in the order it was first met.
    val skippedMeds = linkedSetOf<String>()
    val shots = mutableListOf<Shot>()
    val weights = mutableListOf<WeightEntry>()
    // drop(1) skips the header row.
    rows.drop(1).forEach { row ->
        fun cell(index: Int) = row.getOrNull(index)?.trim().orEmpty()
        // When there is no time column, cell(-1) is empty and the date cell is parsed alone.
        val timestampMs = csvTimestamp(cell(dateCol), cell(timeCol))
        val med = cell(medCol)
        // Rows with an empty medication cell are not shots, so weight-only rows in a mixed file
        // are never counted as skipped.
        if (hasShots && med.isNotEmpty()) {
            // "2.5", "2.5 mg" or "2.5mg"; a Unit column wins over the dose's own unit.
            val doseMatch = Regex("^([0-9]+(?:\\.[0-9]+)?)\\s*([A-Za-z]*)$").find(cell(doseCol))
            // A row whose dose can't be read still records its weight below if its date parsed.
            if (timestampMs == null || doseMatch == null) {
                skippedMeds += med
            } else {
                val dose = doseMatch.groupValues[1].toDouble()
                // For example, a dose of "2.5mg" with a Unit cell of "mcg" gives "mcg"; with a
                // blank Unit cell it gives "mg".
                val unit = cell(unitCol).ifEmpty { doseMatch.groupValues[2] }
                // An unknown name creates a peptide that takes this row's dose as its default and
                // "mg" when no unit is known. The peptide is registered under the lower-cased
                // name, so later rows with that name in any case reuse it.
                val peptide = peptidesByName.getOrPut(med.lowercase(Locale.US)) {
                    Peptide(
                        id = UUID.randomUUID().toString(), name = med, defaultDose = dose,
                        unit = unit.ifEmpty { "mg" }, frequency = "As needed",
                        halfLifeHours = DEFAULT_PEPTIDE_HALF_LIFE_HOURS, tmaxHours = DEFAULT_PEPTIDE_TMAX_HOURS,
                        colorHex = DEFAULT_PEPTIDE_COLOR_HEX
                    ).also { newPeptides += it }
                }
                // The unit falls back to the peptide's unit when neither the Unit column nor the
                // dose text has one.
                shots += Shot(
                    id = UUID.randomUUID().toString(), peptideId = peptide.id, dose = dose,
                    unit = unit.ifEmpty { peptide.unit }, timestampMs = timestampMs, site = cell(siteCol),
                    sideEffects = cell(effectsCol), notes = cell(notesCol)
                )
            }
        }
        // Non-numeric, zero, negative, NaN and infinite weights are ignored, as is the empty cell
        // read when there is no weight column.
        val weight = cell(weightCol).toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
        if (weight != null && timestampMs != null) {
            // For example, 80 kg is stored as 80 × 2.20462262 = 176.3698096 lbs.
            weights += WeightEntry(
                id = UUID.randomUUID().toString(),
                weightLbs = if (weightInKg) weight * LBS_PER_KG else weight,
                timestampMs = timestampMs,
                notes = if (hasShots && med.isNotEmpty()) "" else cell(notesCol)
            )
        }
    }
    // Produces text such as "Shots and weights CSV (weights in kg)"; the unit suffix appears only
    // when a weight column exists.
    val detectedFormat = when {
        hasShots && weightCol >= 0 -> "Shots and weights CSV"
        hasShots -> "Shots CSV"
        else -> "Weights CSV"
    } + if (weightCol >= 0) " (weights in ${if (weightInKg) "kg" else "lbs"})" else ""
    return ImportResult(shots, weights, newPeptides, detectedFormat, skippedMeds.toList())
}

/** Drops shots already stored, or repeated in the same file: same peptide, minute and dose. */
fun dedupeShots(incoming: List<Shot>, existing: List<Shot>): List<Shot> {
    // Timestamps are compared by whole minute, so shots of the same peptide and dose 40 seconds
    // apart within one minute count as one; doses must be exactly equal doubles.
    fun Shot.key() = Triple(peptideId, timestampMs / 60_000L, dose)
    val seen = existing.mapTo(mutableSetOf()) { it.key() }
    // add returns false for a key already in the set, so a row matching stored data or an earlier
    // row of this file is dropped, and the first copy in the file is kept.
    return incoming.filter { seen.add(it.key()) }
}

/** Drops weights already stored, or repeated in the same file: same minute and weight to 0.01 lbs. */
fun dedupeWeights(incoming: List<WeightEntry>, existing: List<WeightEntry>): List<WeightEntry> {
    // Weights are rounded to hundredths of a pound, so 176.369 and 176.371 both give 17637 and
    // match.
    fun WeightEntry.key() = timestampMs / 60_000L to Math.round(weightLbs * 100.0)
    val seen = existing.mapTo(mutableSetOf()) { it.key() }
    return incoming.filter { seen.add(it.key()) }
}

/**
 * Returns null when nothing parses; the caller then skips the shot and records no weight for the
 * row.
 */
private fun csvTimestamp(date: String, time: String): Long? {
    val text = if (time.isNotEmpty()) "$date $time" else date
    // A combined format is tried first. Failing that, the date is parsed alone and the time is
    // parsed with the time formats. A time that fails every format gives null rather than
    // midnight, while an empty time gives the start of the day.
    val dateTime = CSV_DATE_TIME_FORMATS.firstNotNullOfOrNull { runCatching { LocalDateTime.parse(text, it) }.getOrNull() }
        ?: CSV_DATE_FORMATS.firstNotNullOfOrNull { runCatching { LocalDate.parse(date, it) }.getOrNull() }?.let { day ->
            if (time.isEmpty()) day.atStartOfDay()
            else CSV_TIME_FORMATS.firstNotNullOfOrNull { runCatching { LocalTime.parse(time.uppercase(Locale.US), it) }.getOrNull() }?.let(day::atTime)
        }
        ?: return null
    // The wall-clock time is read in the device's current zone, so the same file yields different
    // epoch values on devices set to different zones.
    return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/** Splits CSV text into rows of cells; quoted cells may hold commas, quotes ("") and line breaks. */
private fun csvRows(text: String): List<List<String>> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    // Commas and line breaks split cells and rows only while this is false, that is, outside
    // quotes.
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // Inside quotes a doubled quote is one literal quote, and the extra i++ skips its
            // second character.
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            // Quote characters only toggle the mode and are never added to the cell, even in the
            // middle of it.
            c == '"' -> quoted = !quoted
            quoted -> cell.append(c)
            c == ',' -> { row += cell.toString(); cell.clear() }
            c == '\n' || c == '\r' -> {
                // CRLF counts as one break, and a lone CR or LF also ends the row.
                if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                row += cell.toString(); cell.clear(); rows += row; row = mutableListOf()
            }
            else -> cell.append(c)
        }
        i++
    }
    // Text that does not end with a line break still yields its last row, and empty input yields
    // no rows.
    if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
    return rows
}
