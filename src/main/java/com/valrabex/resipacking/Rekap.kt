/*
 * Holds the counts paket, retur and batal, plus a perKurir list of Hitung.
 */
package com.valrabex.resipacking

data class Rekap(val paket: Int, val retur: Int, val batal: Int, val perKurir: List<Hitung>)
