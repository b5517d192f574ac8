/*
 * A prefix with a courier name and min and max bounds, read from saya.
 */
package com.valrabex.resipacking

data class Aturan(val awalan: String, val kurir: String, val min: Int, val max: Int)
