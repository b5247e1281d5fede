package ru.renberio.masters.core.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Auth state holder: the single source of truth for whether the user is
 * logged in and with which claims. Reads tokens from [TokenStore], decodes
 * the JWT claims and exposes them through a [StateFlow].
 */
object Session {
    sealed interface State {
        /** Initial state, before tokens have been read out of [TokenStore]. */
        data object Loading : State

        /** Logged in; [claims] decoded from the current access token. */
        data class LoggedIn(val claims: AuthClaims) : State

        /** No usable access token. */
        data object LoggedOut : State
    }

    /**
     * Stays Loading until bootstrap runs. Until then currentUserId is null and isStaff is false.
     */
    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state

    /** Convenience: current authenticated user's id, or null when logged out. */
    val currentUserId: Int? get() = (_state.value as? State.LoggedIn)?.claims?.userId

    /** Convenience: user has one of the staff roles. */
    fun isStaff(): Boolean = (_state.value as? State.LoggedIn)?.claims?.role in STAFF_ROLES

    /** Read the persisted access token and set the state from its claims. */
    fun bootstrap() {
        val access = TokenStore.getAccess()
        // A missing token and an undecodable one both end in LoggedOut, so after bootstrap the
        // state is never Loading.
        _state.value = if (access != null) {
            val claims = decodeJwt(access)
            if (claims != null) State.LoggedIn(claims) else State.LoggedOut
        } else State.LoggedOut
    }

    /** POST `/users/login/` and persist the issued token pair. */
    suspend fun login(email: String, password: String) {
        val body = Api.encode(
            LoginBody.serializer(),
            LoginBody(email, password),
        )
        val raw = Api.rawRequest(
            path = "/users/login/",
            method = "POST",
            body = body,
            skipAuth = false,
            timeoutSec = 30,
        )
        // A blank response body becomes "{}". LoginResponse has no defaults for access or refresh,
        // so decoding it throws before anything is saved.
        val resp = Api.json.decodeFromString(
            LoginResponse.serializer(),
            raw.ifBlank { "{}" },
        )
        // The pair is stored before its claims are checked. If the access token does not decode,
        // the state becomes LoggedOut while the tokens stay stored.
        TokenStore.save(resp.access, resp.refresh)
        _state.value = decodeJwt(resp.access)?.let { State.LoggedIn(it) } ?: State.LoggedOut
    }

    /** Public master registration: POST `/masters/registration-requests`.
     *  Does not log the user in. */
    suspend fun register(
        email: String,
        password: String,
        name: String,
        city: Int,
        phone: String? = null,
        learnLevel: String? = null,
        learnCourses: List<String> = emptyList(),
    ) {
        val body = Api.encode(
            RegisterBody.serializer(),
            RegisterBody(email, password, name, city, phone, learnLevel, learnCourses),
        )
        Api.rawRequest(
            path = "/masters/registration-requests",
            method = "POST",
            body = body,
            skipAuth = false,
            timeoutSec = 30,
        )
    }

    /** City list for the registration form. */
    suspend fun registrationCities(): List<RegistrationCity> {
        val raw = Api.rawRequest(
            path = "/masters/registration-requests/cities",
            method = "GET",
            body = null,
            skipAuth = false,
            timeoutSec = 30,
        )
        return Api.json.decodeFromString(
            kotlinx.serialization.builtins.ListSerializer(RegistrationCity.serializer()),
            raw.ifBlank { "[]" },
        )
    }

    /** Drop tokens and switch to the logged-out state. */
    fun logout() {
        // Tokens are cleared first, so a collector reacting to LoggedOut finds no token in
        // TokenStore.
        TokenStore.clear()
        _state.value = State.LoggedOut
    }

    /** Switch to the logged-out state without touching the stored tokens. */
    internal fun hardFailure() {
        // The stored tokens remain, so a later bootstrap can return to LoggedIn with the same
        // access token.
        _state.value = State.LoggedOut
    }

    @Serializable
    private data class LoginBody(val email: String, val password: String)

    @Serializable
    private data class RegisterBody(
        val email: String,
        val password: String,
        val name: String,
        val city: Int,
        val phone: String? = null,
        @SerialName("learn_level") val learnLevel: String? = null,
        @SerialName("learn_courses") val learnCourses: List<String> = emptyList(),
    )

    @Serializable
    private data class LoginResponse(
        val access: String,
        val refresh: String,
    )

    /**
     * Roles match exactly and are case-sensitive. When the user is not logged in, the role is
     * null, which is never in this set.
     */
    val STAFF_ROLES = setOf("ROOT", "MANAGER", "MANAGER_LIMITED", "MANAGER_ANALYTICS")
}
