/*
 * Persists token and username in the private "sesi" SharedPreferences; each setter writes with
 * apply(), which commits asynchronously.
 */
package com.valrabex.resipacking

import android.content.Context
import android.content.SharedPreferences

/** Simpan token login. */
class Sesi(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("sesi", Context.MODE_PRIVATE)
    /**
     * Reads null when no token is saved; assigning null removes the key.
     */
    var token: String?
        get() = p.getString("token", null)
        set(v) = p.edit().putString("token", v).apply()
    var username: String
        get() = p.getString("username", "") ?: ""
        set(v) = p.edit().putString("username", v).apply()
}
