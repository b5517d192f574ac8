/*
 * Everything saya returns, with server defaults already applied.
 */
package com.valrabex.resipacking

data class InfoSaya(
    val user: Pengguna,
    val usaha: String,
    val hariIni: String,
    val aturan: List<Aturan>,
    val hanyaTerdaftar: Boolean,
    val menitBatal: Int,
    val versi: Versi
)
