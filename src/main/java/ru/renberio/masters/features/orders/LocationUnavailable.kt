/*
 * Exception signalling that no location is available, with a fixed message.
 */
package ru.renberio.masters.features.orders

class LocationUnavailable : Exception("location unavailable")
