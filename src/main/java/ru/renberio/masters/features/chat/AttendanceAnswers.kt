/*
 * Keeps a map from order id to the title of the answer given for it, saved in shared preferences
 * as one JSON object with string keys. init loads that object once, and set updates the observable
 * map and rewrites the saved JSON.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.renberio.masters.core.api.Api

/** Заявка-слот → какой ответ дали. */
object AttendanceAnswers {
    private const val PREFS = "masters_attendance"
    private const val KEY = "attendanceAnswers"
    private var prefs: SharedPreferences? = null
    val answered: SnapshotStateMap<Int, String> = mutableStateMapOf<Int, String>()

    fun init(context: Context) {
        // A second call returns at once, so the saved data is read at most once while this object
        // lives.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // runCatching swallows malformed JSON, and keys that aren't integers are skipped; a value
        // that isn't a primitive throws and stops loading, but entries read before it stay.
        prefs?.getString(KEY, null)?.let { raw ->
            runCatching {
                (Api.json.parseToJsonElement(raw) as JsonObject).forEach { (k, v) ->
                    k.toIntOrNull()?.let { answered[it] = (v as JsonPrimitive).content }
                }
            }
        }
    }

    fun set(orderId: Int, title: String) {
        answered[orderId] = title
        // Держим только последние 200 записей.
        val trimmed = answered.entries.sortedByDescending { it.key }.take(200)
        val obj = buildJsonObject { trimmed.forEach { put(it.key.toString(), JsonPrimitive(it.value)) } }
        // Before init has run, prefs is null and the change stays in memory only.
        prefs?.edit()?.putString(KEY, obj.toString())?.apply()
    }
}
