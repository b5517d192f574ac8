/*
 * Submits a password change from two text states, shows the outcome, then closes the dialog.
 */
package com.valrabex.resipacking

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LayarAkunSubmitButton(
    private val scope: CoroutineScope,
    private val vm: Vm,
    private val lama: MutableState<String>,
    private val baru: MutableState<String>,
    private val pesan: MutableState<String?>,
    private val dialogPass: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Enabled only when the old password is non-empty and the new one has six or more
        // characters, so "abc12" stays disabled.
        val valid = lama.value.isNotEmpty() && baru.value.length >= 6
        TextButton(
            {
                scope.launch {
                    // pesan gets the API result or the exception's message, and the dialog closes
                    // either way.
                    pesan.value = try { vm.api.gantiPassword(lama.value, baru.value) } catch (e: Exception) { e.message }
                    dialogPass.value = false
                }
            },
            enabled = valid
        ) { Text("Simpan") }
    }
}
