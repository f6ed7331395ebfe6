package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
        // File reading runs on IO and parsing on Default, keeping both off the caller's thread.
        val content = withContext(Dispatchers.IO) {
            readTransferFile(context, uri)
        }
        val result = withContext(Dispatchers.Default) {
            // Peptides and weight unit are read once here; later changes to them do not affect
            // this result.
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
    } catch (e: Exception) {
        // A read or parse failure leaves importResult unchanged and sets only the error text.
        importError.value = "Parse error: ${e.message}"
    }
}
