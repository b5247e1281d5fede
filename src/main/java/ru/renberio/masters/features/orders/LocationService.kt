/*
 * Fetches one high-accuracy device position as a latitude/longitude pair. attach must run first to
 * store a context; otherwise currentLocation throws LocationUnavailable. When neither fine nor
 * coarse permission is held, the registered requester is asked and permission is rechecked; a
 * missing requester counts as a refusal. The fused provider's callback is bridged into a coroutine
 * with a 15-second cap.
 */
package ru.renberio.masters.features.orders

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Текущая GPS-точка:
 *  - разрешение уже есть → сразу читаем точку ([currentLocation]);
 *  - нет → системный запрос (если задан [setRequester]); дали → ждём точку,
 *    отказали → [LocationDenied].
 */
object LocationService {
    private var ctx: Context? = null

    /**
     * Keeps the application context rather than the one passed in, so an activity given here is
     * not retained.
     */
    fun attach(context: Context) { ctx = context.applicationContext }

    /**
     * Either fine or coarse permission is enough to proceed.
     */
    private fun granted(c: Context): Boolean =
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    private var requester: (suspend () -> Boolean)? = null

    /** Регистрирует запрос разрешения (true = выдано). */
    internal fun setRequester(r: (suspend () -> Boolean)?) { requester = r }

    /**
     * Текущая точка; просит разрешение при необходимости. Бросает [LocationDenied],
     * если отказ, или [LocationUnavailable], если нет контекста или точки за 15 с.
     */
    suspend fun currentLocation(): Pair<Double, Double> {
        val c = ctx ?: throw LocationUnavailable()
        if (!granted(c)) {
            val asked = requester?.invoke() ?: false
            // Permission is rechecked even when the requester returns true, so a true result
            // without an actual grant still throws LocationDenied.
            if (!asked || !granted(c)) throw LocationDenied()
        }
        val client = LocationServices.getFusedLocationProviderClient(c)
        val req = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY).build()
        // A timeout, a null location or a provider failure all produce null here, and null becomes
        // LocationUnavailable below.
        val loc = withTimeoutOrNull(15_000L) {
            suspendCancellableCoroutine<Pair<Double, Double>?> { cont ->
                client.getCurrentLocation(req, null)
                    .addOnSuccessListener { location ->
                        cont.resume(location?.let { it.latitude to it.longitude })
                    }
                    .addOnFailureListener { cont.resume(null) }
            }
        }
        return loc ?: throw LocationUnavailable()
    }
}
