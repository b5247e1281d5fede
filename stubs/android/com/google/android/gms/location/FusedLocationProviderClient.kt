// Stand-in for Play services' FusedLocationProviderClient (play-services-location): it answers
// from android.location.LocationManager's last known fixes, which Robolectric's shadow can set.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> =
        answer(cancellationToken)

    fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: CancellationToken?): Task<Location?> =
        answer(cancellationToken)

    val lastLocation: Task<Location?> get() = Tasks.forResult(freshest())

    private fun answer(token: CancellationToken?): Task<Location?> =
        if (token?.isCancellationRequested == true) Tasks.forCanceled() else Tasks.forResult(freshest())

    /** The newest fix any provider holds; null when there is none (or no permission). */
    private fun freshest(): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return lm.allProviders
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}
