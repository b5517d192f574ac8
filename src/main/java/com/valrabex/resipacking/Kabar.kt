/*
 * Holds one scan result card; waktu defaults to the creation time in epoch milliseconds.
 */
package com.valrabex.resipacking

/** Satu kartu hasil scan. */
data class Kabar(val jenis: Jenis, val judul: String, val isi: String, val kode: String,
                 val waktu: Long = System.currentTimeMillis()) {
    enum class Jenis { BERHASIL, DOBEL, DITOLAK, GAGAL, KURANG }
}
