/*
 * Holds the Compose state of a step-by-step onboarding questionnaire and pushes it through
 * OnboardApi calls. Each step action goes through run, which sets busy, clears errorText and
 * launches the work on a main-thread scope, so only one action runs at a time. Every server reply
 * passes through apply, which copies ObState into the draft fields and, when jump is true, picks
 * the step. load should run first: apply resolves cityId against meta's city list and sets city to
 * null if meta is missing.
 */
package ru.renberio.masters.features.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * State-holder онбординга на Compose-состояниях: прогоняет шаги анкеты через
 * OnboardApi и переключает шаг по state.status бэка.
 */
class OnboardingModel {

    var step by mutableStateOf(Step.City)
    var meta by mutableStateOf<ObMeta?>(null)
    var state by mutableStateOf<ObState?>(null)   // последний ответ бэка
    var busy by mutableStateOf(false)
    var errorText by mutableStateOf<String?>(null)

    // --- черновик анкеты (phone хранится без кода страны, код — в phoneCode) ---
    var country by mutableStateOf("by")              // код страны
    var city by mutableStateOf<ObCity?>(null)
    var specialization by mutableStateOf<String?>(null)
    var learnLevel by mutableStateOf("experienced")
    var learnCourses by mutableStateOf(emptySet<String>())
    var fullName by mutableStateOf("")
    var phoneCode by mutableStateOf("+375")          // +375 | +7
    var phone by mutableStateOf("")                  // без кода страны
    var email by mutableStateOf("")
    var emailCode by mutableStateOf("")
    /**
     * Set to now plus 60 000 ms by sendEmail and requestSignCode.
     */
    var resendAt by mutableLongStateOf(0L)           // epoch-ms: «переотправить через» (60 с)
    var birth by mutableStateOf("")
    var taxId by mutableStateOf("")
    var docNumber by mutableStateOf("")
    var docIssued by mutableStateOf("")
    var address by mutableStateOf("")
    var consent by mutableStateOf(false)
    var offer by mutableStateOf<ObOffer?>(null)
    var agreed by mutableStateOf(false)
    var signCode by mutableStateOf("")
    var signCodeSent by mutableStateOf(false)

    /**
     * SupervisorJob keeps the scope alive after a failed launch, and Main.immediate makes the
     * Compose state writes happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * next and back move by n, not by declaration order, so the numbers must stay consecutive.
     */
    enum class Step(val n: Int) { City(1), Spec(2), Learn(3), Person(4), Email(5), Pd(6), Docs(7), Offer(8), Wait(9) }

    /**
     * Empty until meta is loaded.
     */
    val cities: List<ObCity> get() = (meta?.cities ?: emptyList()).filter { it.country == country }

    // ----- старт -----

    suspend fun load() {
        busy = true
        try {
            meta = OnboardApi.meta()
            // Restores saved progress only when a token exists; a failing state call is dropped
            // silently, while a meta failure shows in errorText.
            if (OnboardApi.token != null) runCatching { OnboardApi.state() }.getOrNull()?.let { apply(it, jump = true) }
        } catch (e: Exception) {
            errorText = e.message
        }
        busy = false
    }

    // ----- внутренности -----

    fun apply(s: ObState, jump: Boolean) {
        state = s
        s.fullName?.let { fullName = it }
        s.phone?.let { p ->
            when {
                // Example: "+375291234567" becomes phoneCode "+375" and phone "291234567"; other
                // prefixes leave both fields as they were.
                p.startsWith("+375") -> { phoneCode = "+375"; phone = p.drop(4) }
                p.startsWith("+7") -> { phoneCode = "+7"; phone = p.drop(2) }
            }
        }
        s.email?.let { email = it }
        s.country?.let { country = it }
        s.cityId?.let { id -> city = meta?.cities?.firstOrNull { it.id == id } }
        s.specialization?.let { specialization = it }
        // Unlike the nullable fields, these two are always overwritten.
        learnLevel = s.learnLevel
        learnCourses = s.learnCourses.toSet()
        // Saved personal data implies consent was given.
        s.pd?.let { p ->
            birth = p.birth; taxId = p.taxId; docNumber = p.docNumber
            docIssued = p.docIssued; address = p.address; consent = true
        }
        // With jump false the calling action sets the step itself.
        if (!jump) return
        // Example: status "docs" with pdDone and videoDone true but selfDone false gives Docs; any
        // unknown status gives Wait.
        step = when (s.status) {
            "form" -> Step.Email
            "docs", "sign" -> when {
                !s.pdDone -> Step.Pd
                !s.videoDone || !s.selfDone -> Step.Docs
                else -> Step.Offer
            }
            else -> Step.Wait
        }
    }

    private val formJson: JsonObject
        get() = buildJsonObject {
            put("fullName", fullName)
            // Example: phone "29 123-45-67" with code "+375" sends "+375291234567".
            put("phone", phoneCode + phone.filter { it.isDigit() })
            // 0 is sent when no city is chosen.
            put("cityId", city?.id ?: 0)
            put("specialization", specialization ?: "")
            put("learnLevel", learnLevel)
            // Sorting gives a stable order for the set.
            put("learnCourses", JsonArray(learnCourses.sorted().map { JsonPrimitive(it) }))
        }

    /** Запускает шаг-действие в корутине с флагом busy и показом сетевых ошибок. */
    fun run(work: suspend () -> Unit) {
        // Calls made while busy are dropped, including during load, which also sets busy.
        if (busy) return
        busy = true
        errorText = null
        scope.launch {
            // Any exception, whether from the network or from apply, ends up in errorText, and
            // busy is cleared afterwards either way.
            try { work() } catch (e: Exception) { errorText = e.message }
            busy = false
        }
    }

    // ----- навигация шагов -----

    fun next() {
        // At Wait there is no step n + 1, so the step stays the same.
        Step.values().firstOrNull { it.n == step.n + 1 }?.let { step = it }
    }

    fun back() {
        // At City this does nothing and the error text is kept.
        Step.values().firstOrNull { it.n == step.n - 1 }?.let { errorText = null; step = it }
    }

    // ----- действия шагов -----

    fun submitPerson() = run {
        // An existing token means the form is updated; without one, onboarding is started.
        val s = if (OnboardApi.token != null) OnboardApi.form(formJson) else OnboardApi.start(formJson)
        apply(s, jump = false)
        step = if (s.emailVerified) Step.Pd else Step.Email   // верифицированную почту повторно не шлём
    }

    fun sendEmail() = run {
        val s = OnboardApi.email(email.trim())
        apply(s, jump = false)
        resendAt = System.currentTimeMillis() + 60_000L
        // Clears any code typed for an earlier send.
        emailCode = ""
    }

    fun verifyEmail() = run {
        apply(OnboardApi.verify(emailCode), jump = false)
        // Reached only when verify did not throw, because run stops at the exception.
        step = Step.Pd
    }

    fun savePd() = run {
        val pd = buildJsonObject {
            put("birth", birth); put("taxId", taxId); put("docNumber", docNumber)
            put("docIssued", docIssued); put("address", address); put("consent", consent)
        }
        apply(OnboardApi.pd(pd), jump = false)
        step = Step.Docs
    }

    /** Загружает видео; файл удаляется в любом случае, даже при ошибке. */
    fun uploadVideo(file: File, duration: Int) = run {
        try {
            apply(OnboardApi.video(file, duration), jump = false)
        } finally {
            file.delete()
        }
    }

    fun uploadSelf(data: ByteArray) = run {
        // Leaves the step unchanged, like uploadVideo.
        apply(OnboardApi.selfShot(data), jump = false)
    }

    fun openOffer() = run {
        // The offer reply is not passed through apply, so state is not updated.
        offer = OnboardApi.offer()
        step = Step.Offer
    }

    fun requestSignCode() = run {
        apply(OnboardApi.signCode(), jump = false)
        signCodeSent = true
        resendAt = System.currentTimeMillis() + 60_000L
    }

    fun sign() = run {
        apply(OnboardApi.sign(signCode), jump = false)
        step = Step.Wait
    }

    /** «Проверить статус» ожидания: подтянуть свежий state, ошибки игнорируются. */
    suspend fun refreshStatus() {
        // Runs outside run, so busy is not set and calls are not blocked.
        runCatching { OnboardApi.state() }.getOrNull()?.let { apply(it, jump = false) }
    }

    /** «Отправить на доработку»: сбрасывает оферту и подпись, шаг выбирается по статусу из ответа бэка. */
    fun restart() = run {
        val s = OnboardApi.restart()
        offer = null
        agreed = false
        signCode = ""
        signCodeSent = false
        // Offer and signing fields are reset before apply, then apply with jump picks the step.
        apply(s, jump = true)
    }
}
