package ru.renberio.masters.features.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import ru.renberio.masters.core.api.userFacingMessage
import ru.renberio.masters.core.model.MasterProfile
import ru.renberio.masters.core.model.ProfileService
import ru.renberio.masters.core.state.MasterContext
import ru.renberio.masters.features.schedule.ScheduleApi
import ru.renberio.masters.features.schedule.ScheduleDates

/**
 * Экран профиля: профиль мастера, история квитанций, пополнение счёта, фото,
 * рабочая комната и статус расписания.
 */
class ProfileViewModel : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Loaded(val profile: MasterProfile) : State
        data class Failed(val message: String) : State
    }

    var state: State by mutableStateOf<State>(State.Loading)
        private set

    /** Текущий профиль, если загружен (иначе null). */
    val profile: MasterProfile? get() = (state as? State.Loaded)?.profile

    /** История квитанций. Подгружается отдельно от профиля. */
    var receipts: List<Receipt> by mutableStateOf(emptyList())
        private set

    /** Показать ли шторку «Пополнить счёт». */
    var showTopUp: Boolean by mutableStateOf(false)
    /** Форма пополнения: сумма как введено, необязательный комментарий, JPEG чека. */
    var topUpSum: String by mutableStateOf("")
    var topUpNote: String by mutableStateOf("")
    var topUpPhoto: ByteArray? by mutableStateOf(null)

    /** Отправка чека в процессе. */
    var topUpBusy: Boolean by mutableStateOf(false)
        private set

    /** Ошибка отправки чека, null — нет. */
    var topUpError: String? by mutableStateOf(null)

    /** Валюта чека или null, если не выбрана. */
    var topUpCurrency: String? by mutableStateOf(null)

    /** null — брать фото из профиля; пустая строка — фото удалено; иначе путь загруженного фото. */
    var avatarOverride: String? by mutableStateOf(null)
        private set

    /** Путь к фото с учётом оверрайда (null — фото нет). */
    fun avatarPath(profile: MasterProfile): String? =
        when (val ov = avatarOverride) {
            // With no local change, the photo comes from the loaded profile.
            null -> profile.avatarUrl
            "" -> null
            else -> ov
        }

    var avatarBusy: Boolean by mutableStateOf(false)
        private set

    var avatarError: String? by mutableStateOf(null)

    /** Подставляет готовые данные экрана без сети. */
    fun preview(profile: MasterProfile, receipts: List<Receipt>, room: PreviewRoom?, scheduleStatus: String?) {
        state = State.Loaded(profile)
        this.receipts = receipts
        this.room = room
        this.scheduleStatus = scheduleStatus
    }

    /** Рабочая комната мастера из [DispatchPreview]; null — комнаты нет. */
    var room: PreviewRoom? by mutableStateOf(null)
        private set

    /** Загружает профиль, затем квитанции и рабочую комнату. */
    suspend fun load() {
        state = State.Loading
        try {
            val p = ProfileService.fetchProfile()
            // Поделиться профилем с остальным приложением.
            MasterContext.applyProfile(p)
            state = State.Loaded(p)
        } catch (_: Exception) {
            state = State.Failed("Не удалось загрузить профиль")
        }
        // Receipts are loaded even when the profile failed, so the history can still appear next
        // to the error.
        loadReceipts()
        // The room is replaced only when the fetch succeeds. A failed fetch keeps the previous
        // room instead of clearing it.
        runCatching { DispatchPreview.room() }.getOrNull()?.let { room = it }
    }

    /** Подменяет профиль, если он уже загружен. */
    fun applyFresh(p: MasterProfile) { if (state is State.Loaded) state = State.Loaded(p) }

    /** Тихое обновление профиля и квитанций: без индикатора загрузки и без сброса экрана.
     *  При сетевом сбое профиль остаётся прежним. */
    suspend fun refresh() {
        runCatching { ProfileService.fetchProfile() }.getOrNull()?.let {
            // Поделиться профилем с остальным приложением.
            MasterContext.applyProfile(it)
            // Unlike applyFresh, this also turns a Loading or Failed screen into Loaded when the
            // fetch succeeds.
            state = State.Loaded(it)
        }
        loadReceipts()
    }

    /** Тихо подтягивает историю квитанций; при ошибке список становится пустым. */
    suspend fun loadReceipts() {
        receipts = runCatching { ReceiptsApi.listReceipts() }.getOrDefault(emptyList())
    }

    /** Статус расписания мастера на следующую неделю из [ScheduleApi.getMine];
     *  null — при ошибке сети или если статуса нет. */
    var scheduleStatus: String? by mutableStateOf(null)
        private set

    suspend fun loadSchedule() {
        val week = runCatching { ScheduleApi.getMine(ScheduleDates.nextWeekStart()) }.getOrNull()
        // A failed request overwrites any earlier status with null.
        scheduleStatus = week?.status
    }

    // Пополнение: проверка формы и отправка чека через ReceiptsApi.

    /** Готовность к отправке: сумма > 0 и выбрано фото чека. */
    val canSubmitTopUp: Boolean
        get() = (topUpSum.toDoubleOrNull() ?: 0.0) > 0 && topUpPhoto != null

    /** Отправляет чек, сбрасывает форму и обновляет квитанции. Ошибка (с user-facing текстом)
     *  уходит в [topUpError]. */
    suspend fun submitTopUp() {
        val sum = topUpSum.toDoubleOrNull()
        if (sum == null || !(sum > 0)) return
        val photo = topUpPhoto ?: return
        topUpBusy = true
        topUpError = null
        try {
            ReceiptsApi.submitReceipt(sum, photo, topUpNote.ifEmpty { null }, topUpCurrency)
            // The form is cleared only after a successful send. On failure the entered sum, note
            // and photo stay for a retry.
            topUpSum = ""; topUpNote = ""; topUpPhoto = null
            // The sheet goes only after the reload: leaving composition cancels the sheet's scope this runs in.
            loadReceipts()
            showTopUp = false
        } catch (e: Exception) { topUpError = e.userFacingMessage("Не удалось отправить чек. Попробуйте ещё раз.") }
        topUpBusy = false
    }

    /** Загружает выбранное фото; новый путь сразу идёт в оверрайд. */
    suspend fun uploadAvatar(jpeg: ByteArray) {
        avatarBusy = true
        avatarError = null
        try {
            // A null path from the upload becomes "", which avatarPath treats as "photo deleted",
            // so the screen then shows no photo.
            avatarOverride = ProfileService.uploadAvatar(jpeg).orEmpty()
        } catch (e: Exception) {
            avatarError = e.userFacingMessage("Не удалось загрузить фото. Попробуйте ещё раз.")
        }
        avatarBusy = false
    }

    /** Удаляет фото. override = "" — фото считается удалённым. */
    suspend fun deleteAvatar() {
        avatarBusy = true
        avatarError = null
        try {
            ProfileService.deleteAvatar()
            // The override is set only after the server call succeeds, so a failed delete keeps
            // the current photo on screen.
            avatarOverride = ""
        } catch (_: Exception) { avatarError = "Не удалось удалить фото." }
        avatarBusy = false
    }
}
