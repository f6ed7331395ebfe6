/*
 * Holds a fixed starter list of peptides built with the Peptide constructor; each entry's short id
 * is the key that DoseColors switches on for two of them.
 */
package com.GQ.PineapplePeps.util

import com.GQ.PineapplePeps.data.model.Peptide

object DefaultPeptides {
    val all = listOf(
        Peptide("tirz", "Tirzepatide", 5.0, "mg", "Weekly", 120.0, 24.0, "#E8A44B", true),
        Peptide("reta", "Retatrutide", 4.0, "mg", "Weekly", 144.0, 24.0, "#C86DBA", true),
        Peptide("nad", "NAD+", 250.0, "mg", "Daily", 12.0, 1.0, "#4EADC9", true),
        Peptide("ghkcu", "GHK-Cu", 1.0, "mg", "EOD", 4.0, 1.0, "#9B8FD4", true),
        Peptide("bpc157", "BPC-157", 500.0, "mcg", "2x Daily", 4.0, 1.0, "#3DB87A", true),
        Peptide("tb4", "TB-4", 500.0, "mcg", "2x/week", 30.0, 4.0, "#F0A04B", true),
        Peptide("aod", "AOD-9604", 300.0, "mcg", "Daily", 3.0, 1.0, "#E07A8A", true),
        Peptide("kpv", "KPV", 2.0, "mg", "2x Daily", 3.0, 1.0, "#5C9BE0", true)
    )
}
