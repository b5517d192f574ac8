/*
 * Renders the indexed Resi row, and a click either selects it or sets pesan.
 */
package com.valrabex.resipacking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LayarHarianItemContent(
    private val items: List<Resi>,
    private val pilih: MutableState<Resi?>,
    private val pesan: MutableState<String?>
) {
    @Composable
    fun Content(scope: LazyItemScope, idx: Int) {
        val r = items[idx]
        // Cancellable rows are selected; otherwise status "ok" sets the past-deadline message and
        // any other status clears pesan.
        BarisResi(r) { if (r.bisaBatal) pilih.value = r else pesan.value = if (r.status == "ok") "Lewat batas waktu. Minta admin membatalkan dari dashboard." else null }
    }
}
