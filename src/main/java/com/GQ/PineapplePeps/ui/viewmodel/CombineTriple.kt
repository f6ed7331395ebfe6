package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot

/**
 * Argument order matters: peptides, shots and hidden ids become first, second and third.
 */
internal suspend fun combineTriple(value2: List<Peptide>, value: List<Shot>, other: Set<String>): Triple<List<Peptide>, List<Shot>, Set<String>> {
    val v1 = value2
    val v2 = value
    val v3 = other
    return Triple(v1, v2, v3)
}
