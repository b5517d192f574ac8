/*
 * Cancels a Resi through the API, shows the outcome, clears the selection and bumps muat before
 * the recap reload.
 */
package com.valrabex.resipacking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun layarHarianBatal(
    vm: Vm,
    r: Resi,
    pesan: MutableState<String?>,
    pilih: MutableState<Resi?>,
    muat: MutableIntState
) {
    // An exception's message replaces the API result.
    pesan.value = try { vm.api.batal(r.id) } catch (e: Exception) { e.message }
    pilih.value = null
    muat.intValue++
    vm.muatRekap()
}
