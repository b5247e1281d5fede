package ru.renberio.masters.features.orders

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Гаверсинус и радиус для «НА МЕСТЕ». */
object Geo {
    /** Радиус «мастер на месте», км. */
    const val onPlaceRadiusKm = 3.0

    /** Расстояние в км по формуле гаверсинусов между двумя точками (lat/lng в градусах). */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in km, so the result is in km; one degree of latitude gives about
        // 111.2 km.
        val r = 6371.0
        fun rad(d: Double) = d * PI / 180.0
        val dLat = rad(lat2 - lat1)
        val dLng = rad(lng2 - lng1)
        // a is 0 for equal points and 1 for antipodal points.
        val a = sin(dLat / 2).pow(2) + cos(rad(lat1)) * cos(rad(lat2)) * sin(dLng / 2).pow(2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }
}
