/*
 * Keeps the login tokens in a private preferences file, auth_tokens; init must run first.
 */
package ru.renberio.masters.core.api

import android.content.Context
import android.content.SharedPreferences

/** The access/refresh token pair, kept in SharedPreferences so a restart keeps the login. */
object TokenStore {
    private const val ACCESS = "access"
    private const val REFRESH = "refresh"
    /**
     * Null until init: reads then return null, and save and clear do nothing.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("auth_tokens", Context.MODE_PRIVATE)
    }

    /**
     * JvmName stops these getters from clashing on the JVM with getAccess and getRefresh below.
     */
    @get:JvmName("access") val access: String? get() = prefs?.getString(ACCESS, null)
    @get:JvmName("refresh") val refresh: String? get() = prefs?.getString(REFRESH, null)

    fun getAccess(): String? = access
    fun getRefresh(): String? = refresh

    fun save(access: String, refresh: String) {
        prefs?.edit()?.putString(ACCESS, access)?.putString(REFRESH, refresh)?.apply()
    }

    fun clear() {
        prefs?.edit()?.remove(ACCESS)?.remove(REFRESH)?.apply()
    }
}
