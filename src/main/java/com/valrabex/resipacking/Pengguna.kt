/*
 * Holds one user's numeric id plus nama, username and role strings.
 */
package com.valrabex.resipacking

data class Pengguna(val id: Int, val nama: String, val username: String, val role: String)
