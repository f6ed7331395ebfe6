/*
 * Names a saved set of reconstitution inputs: water volume as a string, the peptide rows, and
 * optional settings that default to null.
 */
package com.GQ.PineapplePeps.data.model

data class ReconstitutionPreset(
    val id: String,
    val name: String,
    val waterMl: String,
    val peptides: List<ReconstitutionPeptide>,
    val mode: String? = null,
    val anchorIndex: Int? = null,
    val reconstitutionMode: String? = null,
    val container: String? = null,
    val forceMaxBac: Boolean? = null
)
