/*
 * Fetches the device position once as a latitude and longitude pair, or null. current first checks
 * permission through granted. It then asks the fused provider for a high-accuracy fix for up to 15
 * seconds. If no fix arrives, it falls back to the device's last known location.
 */
package ru.renberio.masters.features.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Один разовый запрос геолокации. */
object LocationOnce {
    /**
     * Either fine or coarse location permission is enough.
     */
    fun granted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** lat,lng или null, если разрешение не дано или координату получить не удалось.
     *  Сначала точный fix с таймаутом, иначе — последняя известная координата устройства. */
    @SuppressLint("MissingPermission") // разрешение проверяется через granted()
    suspend fun current(ctx: Context): Pair<Double, Double>? {
        if (!granted(ctx)) return null
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        val cts = CancellationTokenSource()
        // A timeout yields null, and runCatching also turns a failed task into null.
        val fix = withTimeoutOrNull(15_000) {
            runCatching { client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await() }.getOrNull()
        }
        if (fix != null) return fix.latitude to fix.longitude
        // Cancels the pending current-location request before using the fallback.
        cts.cancel()
        val last = runCatching { client.lastLocation.await() }.getOrNull()
        // Null when there is no last known location or the call failed.
        return last?.let { it.latitude to it.longitude }
    }
}
