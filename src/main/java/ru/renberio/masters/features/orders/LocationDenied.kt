package ru.renberio.masters.features.orders

/** Пользователь не дал разрешение на геолокацию. */
class LocationDenied : Exception("location permission denied")
