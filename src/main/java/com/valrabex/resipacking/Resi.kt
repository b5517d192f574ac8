/*
 * Holds one Resi record; waktu is kept as text and bisaBatal as a flag.
 */
package com.valrabex.resipacking

data class Resi(val id: Int, val kode: String, val kurir: String, val marketplace: String,
                val waktu: String, val status: String, val penerima: String, val bisaBatal: Boolean)
