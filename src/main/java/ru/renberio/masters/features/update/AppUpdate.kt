/*
 * Checks for a newer app build by fetching a JSON manifest from a list of hosts, and exposes the
 * result as Compose-observable state. The check method reads the installed versionCode and tries
 * each manifest on the IO dispatcher until one parses. It points the APK URL at the host that
 * answered, then compares versionCodes to set state. The download method hands the chosen URL to
 * an external viewer.
 */
package ru.renberio.masters.features.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.CacheControl
import okhttp3.Request
import ru.renberio.masters.core.api.Api

/**
 * Проверка обновлений по latest.json. Зеркала опрашиваются по очереди,
 * берётся первый успешный ответ; версии сравниваются по целому versionCode.
 */
object AppUpdate {

    // Like ApiConfig.origins, the system property `masters.origins` points the check elsewhere (the stub backend).
    private val manifests = System.getProperty("masters.origins")?.split(",")?.map { "$it/downloads/android/latest.json" } ?: listOf(
        "https://primary.example/downloads/android/latest.json",
        "https://mirror1.example/downloads/android/latest.json",
        "https://mirror2.example/downloads/android/latest.json",
    )

    @Serializable
    private data class Latest(val versionCode: Long, val versionName: String, val url: String)

    sealed interface State {
        data object Hidden : State
        data object Checking : State
        data class UpToDate(val versionName: String) : State
        data class Available(val versionName: String, val url: String) : State
        data object Error : State
    }

    val enabled: Boolean
        get() = true

    /**
     * mutableStateOf makes each write recompose readers, and only check assigns it, so the UI
     * shows Checking until the first check finishes.
     */
    var state: State by mutableStateOf(if (enabled) State.Checking else State.Hidden)
        private set

    /**
     * Возвращает актуальный [State] (он же пишется в [state] для UI).
     */
    suspend fun check(context: Context): State {
        if (!enabled) {
            state = State.Hidden
            return state
        }
        state = State.Checking
        // If package info cannot be read, current falls back to 0, so any manifest with a positive
        // versionCode counts as Available.
        val current = runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28 (P); older devices widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else pi.versionCode.toLong()
        }.getOrDefault(0L)
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        val latest = withContext(Dispatchers.IO) {
            // Hosts are tried in list order, and the first non-null result wins. An exception, a
            // non-2xx response or a parse failure yields null and moves on to the next host.
            manifests.firstNotNullOfOrNull { base ->
                runCatching {
                    // FORCE_NETWORK skips OkHttp's cache, so a stale cached manifest cannot hide a
                    // new release.
                    val req = Request.Builder()
                        .url(base)
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build()
                    Api.http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use null
                        val manifest = Api.json.decodeFromString(Latest.serializer(), resp.body!!.string())
                        // Заменяем хост в URL APK на тот, с которого пришёл manifest.
                        manifest.copy(url = manifest.url.replace(
                            "https://primary.example/",
                            base.substringBefore("/downloads/") + "/",
                        ))
                    }
                }.getOrNull()
            }
        }
        state = when {
            latest == null -> State.Error
            // For example, installed 41 and manifest 42 gives Available; 42 or lower gives
            // UpToDate with the installed name.
            latest.versionCode > current -> State.Available(latest.versionName, latest.url)
            else -> State.UpToDate(versionName)
        }
        return state
    }

    /** Открывает ссылку на APK через ACTION_VIEW; ошибки запуска игнорируются. */
    fun download(context: Context, url: String) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
