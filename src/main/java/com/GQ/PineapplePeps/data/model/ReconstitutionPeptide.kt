/*
 * Holds one peptide's reconstitution inputs as strings; the dose unit defaults to "mcg".
 */
package com.GQ.PineapplePeps.data.model

data class ReconstitutionPeptide(
    val name: String = "",
    val mg: String = "",
    val dose: String = "",
    val doseUnit: String = "mcg"
)
