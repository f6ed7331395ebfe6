/*
 * Drops every peptide whose id is in hiddenIds, keeping the remaining order.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Peptide

internal fun visiblePeptides(
    peptides: List<Peptide>,
    hiddenIds: Set<String>
): List<Peptide> = peptides.filterNot { it.id in hiddenIds }
