/*
 * Holds an integer code together with nama, catatan and url strings.
 */
package com.valrabex.resipacking

data class Versi(val code: Int, val nama: String, val catatan: String, val url: String)
