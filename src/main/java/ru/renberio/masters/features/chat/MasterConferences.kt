package ru.renberio.masters.features.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.renberio.masters.core.ui.design.MasterToast

/** Синглтон конференций — список, вход, опрос, активная сессия. */
object MasterConferences {

    var list by mutableStateOf<List<MasterConference>>(emptyList()); private set
    var loaded by mutableStateOf(false); private set
    var joiningId by mutableStateOf<Int?>(null); internal set
    var session by mutableStateOf<ConferenceSessionItem?>(null)

    /** Id конференции, вход в которую отложен. */
    var pendingJoin: Int? = null

    val live: MasterConference? get() = list.firstOrNull { it.status == "live" }
    val planned: List<MasterConference> get() = list.filter { it.status == "planned" && it.my_status != "declined" }

    private var pollJob: Job? = null
    // Главный диспетчер: поля — mutableStateOf Compose-рантайма.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    suspend fun refresh() {
        // A failed fetch keeps the previous list; loaded becomes true only after the first
        // successful response.
        runCatching { MasterExtrasApi.conferences() }.getOrNull()?.let { list = it; loaded = true }
    }

    /** Автоопрос списка конференций каждые 30 секунд; повторный вызов ничего не делает. */
    fun startPolling() {
        if (pollJob != null) return
        // Fetches at once, then every 30 s. pollJob is never cleared, so polling cannot be
        // restarted.
        pollJob = scope.launch { while (isActive) { refresh(); delay(30_000) } }
    }

    /** Вступить в конференцию: запрос входа у сервера и открытие сессии;
     *  пока идёт вход или открыта сессия, повторный вызов игнорируется. */
    fun join(id: Int) {
        // Checked and set before launch on the main thread, so a second tap returns here even
        // before the server answers.
        if (joiningId != null || session != null) return
        joiningId = id
        scope.launch {
            try {
                val (join, s) = MasterExtrasApi.joinConference(id)
                session = ConferenceSessionItem(id, s, join)
            } catch (e: Exception) { MasterToast.show(serverMessage(e, "Не удалось войти в конференцию"), false) }
            // Reached after both success and failure, so joining is possible again; an open
            // session still blocks it until closeSession.
            joiningId = null
        }
    }

    /** Отказ от участия в конференции, после — обновление списка. */
    fun decline(id: Int) {
        scope.launch {
            try { MasterExtrasApi.declineConference(id); MasterToast.show("Администратор узнает, что вы не сможете") }
            catch (e: Exception) { MasterToast.show(serverMessage(e, "Не удалось отправить"), false) }
            // Runs even when decline failed.
            refresh()
        }
    }

    fun closeSession() { session = null; scope.launch { refresh() } }
}
