// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// whose fused provider needs the device's Play services. Only the members the app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}
