/*
 * A name with its count, like each per_kurir entry in a rekap.
 */
package com.valrabex.resipacking

data class Hitung(val nama: String, val n: Int)
