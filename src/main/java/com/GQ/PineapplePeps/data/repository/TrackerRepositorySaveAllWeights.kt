/*
 * Saves each weight entry in list order through saveWeight; it stops at the first failure.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.WeightEntry

private suspend fun TrackerRepository.saveAllWeights(entries: List<WeightEntry>) { entries.forEach { saveWeight(it) } }
