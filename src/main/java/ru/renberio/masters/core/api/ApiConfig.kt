package ru.renberio.masters.core.api

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.concurrent.TimeUnit

object ApiConfig {
    /** Backend origins, tried in order; the first one is the primary. The system property
     *  `masters.origins` (comma-separated) points them elsewhere, e.g. at the stub backend. */
    val origins = System.getProperty("masters.origins")?.split(",") ?: listOf(
        "https://app.backend.example",
        "https://mirror1.backend.example",
        "https://mirror2.backend.example",
    )
    private const val ORIGIN_KEY = "backend_origin"

    /**
     * Volatile so a switch made from an IO coroutine is seen by other threads at once.
     */
    @Volatile var backendOrigin: String = origins[0]
        private set

    val apiBase: String get() = "$backendOrigin/api"

    val wsOrigin: String get() = backendOrigin.replace("https://", "wss://")

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("api_config", Context.MODE_PRIVATE)
        // Restore the origin remembered from a previous launch.
        prefs?.getString(ORIGIN_KEY, null)?.let {
            // A stored origin that is no longer listed is ignored, leaving the primary.
            if (it in origins) backendOrigin = it
        }
    }

    private fun remember(origin: String) {
        backendOrigin = origin
        // Before init, prefs is null and the switch holds in memory only.
        prefs?.edit()?.putString(ORIGIN_KEY, origin)?.apply()
    }

    /** True when [origin] is reachable. Uses HEAD on a static asset: any status
     *  below 500 counts as up, while a 5xx status or a connection failure
     *  means the origin is down. */
    suspend fun reachable(origin: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Api.http.newBuilder()
                .callTimeout(6, TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder().url("$origin/favicon.png").head().build())
                .execute()
                .use { it.code < 500 }
        } catch (_: Exception) {
            false
        }
    }

    /** If the current origin is down, probes the other origins and switches
     *  to the first one alive. Returns true if the origin changed. */
    suspend fun switchIfDown(): Boolean {
        val current = backendOrigin
        if (reachable(current)) return false
        // Probes run one by one and stop at the first live origin; each may take 6 s, so up to 18
        // s in all. With none alive, this returns false and keeps the origin.
        return origins.asSequence()
            .filter { it != current }
            .firstOrNull { reachable(it) }
            ?.also { remember(it) } != null
    }

    /** At app start: prefer the primary again if it's reachable (the previous
     *  session may have ended on a fallback), otherwise keep/choose the first
     *  origin that answers. */
    suspend fun pickOnStart() {
        if (backendOrigin != origins[0] && reachable(origins[0])) {
            remember(origins[0])
        } else {
            switchIfDown()
        }
    }

    fun mediaUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else "$backendOrigin$path"
}
