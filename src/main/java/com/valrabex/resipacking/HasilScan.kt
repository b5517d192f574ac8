/*
 * A scan ends as Berhasil with resi and rekap, Dobel for a duplicate, or Ditolak with a message.
 */
package com.valrabex.resipacking

/**
 * Hasil satu kali scan.
 */
sealed class HasilScan {
    data class Berhasil(val resi: Resi, val rekap: Rekap) : HasilScan()
    data class Dobel(val kode: String, val pesan: String) : HasilScan()
    data class Ditolak(val pesan: String) : HasilScan()
}
