/*
 * Compose-observable form state for a registration screen, from field input to a submitted
 * request. loadCities fetches the city list from Session once per call, and countries and citiesIn
 * narrow that list by matching currency codes. selectCountry and city hold the user's choice, and
 * isSubmitDisabled gates submit until the form is complete. submit sends the cleaned fields to
 * Session.register, then sets either didSubmit or errorMessage.
 */
package ru.renberio.masters.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.renberio.masters.core.api.Api
import ru.renberio.masters.core.api.ApiError
import ru.renberio.masters.core.api.RegistrationCity
import ru.renberio.masters.core.api.Session

/**
 * Holds every field the register request accepts plus the derived state.
 */
class RegisterViewModel : ViewModel() {
    var name by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var country by mutableStateOf<RegistrationCountry?>(null)
        private set
    var city by mutableStateOf<RegistrationCity?>(null)
    var cities by mutableStateOf<List<RegistrationCity>>(emptyList())
        private set
    var isLoadingCities by mutableStateOf(false)
        private set
    var citiesFailed by mutableStateOf(false)
        private set

    var phone by mutableStateOf("")
    var learnLevel by mutableStateOf("experienced")
    var learnCourses by mutableStateOf<Set<String>>(emptySet())

    var errorMessage by mutableStateOf<String?>(null)
        private set
    var isSubmitting by mutableStateOf(false)
        private set
    var didSubmit by mutableStateOf(false)
        private set

    /**
     * Stays disabled while a request runs or the form is incomplete: a 5-character password keeps
     * it true, and level "improve" needs at least one course.
     */
    val isSubmitDisabled: Boolean
        get() {
            if (isSubmitting) return true
            if (name.isEmpty() || email.isEmpty()) return true
            if (password.length < 6) return true
            if (city == null) return true
            if (learnLevel == "improve" && learnCourses.isEmpty()) return true
            return false
        }

    /** Countries that have at least one loaded city with a matching currency. */
    val countries: List<RegistrationCountry>
        get() = RegistrationCountry.entries.filter { c ->
            cities.any { it.currency == c.currency }
        }

    /**
     * Matching is by currency code only, so Belarus keeps cities whose currency is "BYN".
     */
    fun citiesIn(country: RegistrationCountry): List<RegistrationCity> =
        cities.filter { it.currency == country.currency }

    fun selectCountry(value: RegistrationCountry) {
        // Changing country clears the city so a city from another country cannot stay selected,
        // while picking the same country again keeps it.
        if (value != country) city = null
        country = value
    }

    /** Preview hook. */
    fun previewSubmitted() { didSubmit = true }
    /** Preview hook: seed cities + fields without touching the API. */
    fun previewCities(list: List<RegistrationCity>, country: RegistrationCountry? = null, selected: RegistrationCity? = null) {
        cities = list
        this.country = country
        this.city = selected
    }

    suspend fun loadCities() {
        // Overlapping loads are ignored. On failure, cities keeps its previous list and only
        // citiesFailed turns true.
        if (isLoadingCities) return
        isLoadingCities = true
        citiesFailed = false
        try {
            cities = Session.registrationCities()
        } catch (_: Exception) {
            citiesFailed = true
        } finally {
            isLoadingCities = false
        }
    }

    suspend fun submit() {
        // Without a city, it returns without clearing errorMessage or setting isSubmitting.
        val resolvedCity = city ?: return
        errorMessage = null
        isSubmitting = true
        try {
            // Keeps only digits and '+', so "+7 (701) 123" becomes "+7701123". Input with none of
            // these sends null.
            val cleanedPhone = phone.filter { it.isDigit() || it == '+' }.ifEmpty { null }
            // Courses are sent sorted and only for level "improve"; other levels send an empty
            // list even if courses were picked.
            val preferredCourses = if (learnLevel == "improve") learnCourses.sorted() else emptyList()
            Session.register(
                email,
                password,
                name,
                resolvedCity.id,
                cleanedPhone,
                learnLevel,
                preferredCourses,
            )
            didSubmit = true
        } catch (e: ApiError) {
            // Shows the server's detail text when the body carries one, otherwise the generic
            // message.
            errorMessage = detail(e) ?: GENERIC
        } catch (_: Exception) {
            errorMessage = "Не удалось отправить заявку. Проверьте соединение и попробуйте ещё раз."
        } finally {
            isSubmitting = false
        }
    }

    /** Extracts the server's "detail" message from an error body, if any. */
    private fun detail(e: ApiError): String? = runCatching {
        // runCatching turns any parse failure into null.
        val el = Api.json.parseToJsonElement(e.body ?: "")
        (el as? JsonObject)?.get("detail")?.let { (it as? JsonPrimitive)?.content }
    }.getOrNull()

    companion object {
        private const val GENERIC =
            "Не удалось отправить заявку. Проверьте соединение и попробуйте ещё раз."
        // Pairs of course key and display title. The keys are what learnCourses holds and what
        // submit sends.
        val courses: List<Pair<String, String>> = listOf(
            "wash" to "Стиральные машины",
            "dish" to "Посудомоечные машины",
            "comp" to "Компьютеры и ноутбуки",
        )
    }
}
