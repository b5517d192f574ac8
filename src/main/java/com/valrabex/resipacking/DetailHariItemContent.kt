/*
 * Renders the Resi at a lazy-list index as a BarisResi row whose click handler does nothing.
 */
package com.valrabex.resipacking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DetailHariItemContent(private val items: List<Resi>) {
    @Composable
    fun Content(scope: LazyItemScope, idx: Int) {
        BarisResi(items[idx]) {}
    }
}
