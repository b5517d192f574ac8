/*
 * Error with an HTTP status, or -1 for connection failures, plus its message.
 */
package com.valrabex.resipacking

class ApiError(val kode: Int, pesan: String) : Exception(pesan)
