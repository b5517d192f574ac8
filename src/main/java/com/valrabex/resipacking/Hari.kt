/*
 * One day's row from riwayat, with paket, retur and batal counts.
 */
package com.valrabex.resipacking

data class Hari(val tanggal: String, val paket: Int, val retur: Int, val batal: Int)
