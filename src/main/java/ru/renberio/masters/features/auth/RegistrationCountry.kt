package ru.renberio.masters.features.auth

/**
 * Countries offered at registration; the currency matches cities to a country.
 */
enum class RegistrationCountry(val currency: String, val title: String) {
    /**
     * Each currency must be unique, since cities map to countries by it alone.
     */
    Kazakhstan("KZT", "Казахстан"),
    Belarus("BYN", "Беларусь"),
}
