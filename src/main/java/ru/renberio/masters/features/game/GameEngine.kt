package ru.renberio.masters.features.game

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.renberio.masters.core.model.Order
import ru.renberio.masters.core.model.OrderStatus
import ru.renberio.masters.core.state.MasterContext

/**
 * Casino engine. Holds every piece of game state and executes it. Money is server-authoritative:
 * every spin / wheel / scratch / purchase goes through the backend; the UI only
 * plays the result. The balance and the bet list come from the server wallet.
 */
class GameEngine(context: Context?) {

    /**
     * Null when there is no context (previews). The sound toggle then defaults to on and is not
     * saved.
     */
    private val prefs = context?.getSharedPreferences("master_game", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate lets
     * Compose state be written directly.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Application context for the coin cache and sounds (null in previews).
    private val appContext = context?.applicationContext

    // ── navigation ───────────────────────────────────────────────────────────
    enum class Tab(val title: String) {
        Slots("🎰 Слоты"),
        Wheel("🎡 Колесо"),
        Scratch("🎫 Халтурка"),
        Shop("🏆 Призы"),
    }
    var tab by mutableStateOf(Tab.Slots)

    // ── currency ─────────────────────────────────────────────────────────────
    // Seed instantly from the last known balance (per-device cache), then the real
    // backend wallet replaces it in loadWallet().
    var coins by mutableStateOf(GameApi.cachedCoins(context) ?: 0); private set
    var wallet by mutableStateOf<GameWallet?>(null); internal set   // authoritative server state
    var coinsBump by mutableStateOf(false); private set

    // ── sound ────────────────────────────────────────────────────────────────
    var soundOn by mutableStateOf(prefs?.getBoolean(SOUND_KEY, true) ?: true); private set

    // ── toast ────────────────────────────────────────────────────────────────
    var toast by mutableStateOf<Toast?>(null); private set
    data class Toast(val icon: String, val text: String)

    // ── haptics ──────────────────────────────────────────────────────────────
    // Host view used for haptic feedback; null in previews.
    var hapticView: View? = null

    // ── wallet derived accessors (server-configured; fall back to local defaults) ──
    val bets: List<Int> get() = wallet?.prices?.bets?.takeIf { it.isNotEmpty() } ?: JackpotData.bets
    val wheelCost: Int get() = wallet?.prices?.wheel ?: 100
    val scratchCost: Int get() = wallet?.prices?.scratch ?: 250
    val bought: Set<Int> get() = wallet?.bought?.toSet() ?: emptySet()
    val stars: GameStars get() = wallet?.stars ?: JackpotData.starDefaults
    /**
     * Server shop prices are keyed by the item id as a string. A missing key uses the item's own
     * price.
     */
    fun shopPrice(item: JackpotData.ShopItem): Int = wallet?.prices?.shop?.get(item.id.toString()) ?: item.price
    val packs: List<GamePack> get() = wallet?.packs ?: emptyList()

    /** Pull the authoritative wallet from the server and sync coins / scratch ticket. */
    suspend fun loadWallet() {
        try {
            val w = GameApi.wallet()
            applyWallet(w)
            // Re-attach an in-progress scratch ticket once.
            if (!restoredTicket) {
                restoredTicket = true
                val t = w.scratch
                if (t != null && t.left > 0) {
                    // intKeys silently drops any door key that is not an integer.
                    scratchOpened = t.opened.intKeys(); scratchAll = emptyMap()
                    scratchLeft = t.left; hasTicket = true
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) { throw e }
        catch (e: Throwable) { showToast(GameApi.message(e), "⚠️") }
    }
    private var restoredTicket = false

    /** Reloads the wallet in the engine's own scope. */
    internal fun refreshWallet() { scope.launch { loadWallet() } }

    internal fun applyWallet(w: GameWallet) {
        wallet = w; applyCoins(w.coins)
        w.balance?.let { masterBalance = it }
        // Safe to index: bets never returns an empty server list, because it falls back to
        // JackpotData.bets.
        if (bet !in bets) bet = bets[0]   // keep a valid stake for the server's bet list
    }
    internal fun Map<String, Int>.intKeys(): Map<Int, Int> =
        mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()

    private var toastJob: Job? = null

    // ── casino state ─────────────────────────────────────────────────────────
    var bet by mutableStateOf(JackpotData.bets[0])   // default; rebased to the server's list on first wallet load

    val reels = mutableStateListOf(
        Reel(JackpotData.randomSymbol(), JackpotData.symbols[0], JackpotData.randomSymbol()),
        Reel(JackpotData.randomSymbol(), JackpotData.symbols[0], JackpotData.randomSymbol()),
        Reel(JackpotData.randomSymbol(), JackpotData.symbols[0], JackpotData.randomSymbol()),
    )
    var spinningReels by mutableStateOf(emptySet<Int>()); internal set   // indices still spinning

    enum class MessageKind { Idle, Win, Big, Lose }
    var slotMessage by mutableStateOf("Готов к выезду! Жми «Играть»"); internal set   // mechanic status / win phrase
    var slotMessageKind by mutableStateOf(MessageKind.Idle); private set

    // wheel
    var wheelAngle by mutableStateOf(0.0); private set
    var wheelSpinning by mutableStateOf(false); private set
    private var wheelMessageState by mutableStateOf<String?>(null)

    // scratch
    var scratchOpened by mutableStateOf(emptyMap<Int, Int>()); internal set   // client-revealed doors
    var scratchAll by mutableStateOf(emptyMap<Int, Int>()); internal set      // final doors (shown on exit)
    var scratchLeft by mutableStateOf(0); internal set
    var hasTicket by mutableStateOf(false); private set

    // server round trips in flight — guard against double-submits
    var scratchBusy by mutableStateOf(false); internal set
    var shopBusy by mutableStateOf(false); internal set
    var packBusy by mutableStateOf(false); internal set

    // Master account balance, shown with the coin packs.
    var masterBalance by mutableStateOf<String?>(null); internal set

    // story rings, loaded from the backend
    var stories by mutableStateOf<List<StoryChannelGroup>>(emptyList())

    /**
     * Cancels every pending request and timer. A toast or bump already set stays until state is
     * recreated.
     */
    fun dispose() { scope.cancel() }

    // ── active work order: in progress, else accepted ─────────────────────────
    var activeOrder by mutableStateOf<Order?>(null)
    suspend fun loadActiveOrder() {
        // A failed order fetch is treated as no orders, which clears activeOrder.
        val orders = runCatching { MasterContext.listOrders() }.getOrDefault(emptyList())
        activeOrder = orders.firstOrNull { it.status == OrderStatus.InProgress }
            ?: orders.firstOrNull { it.status == OrderStatus.Accepted }
    }

    init { appContext?.let { CasinoSounds.init(it) } }

    // ── coins ────────────────────────────────────────────────────────────────
    private fun bumpCoins() {
        coinsBump = true
        scope.launch { delay(200); coinsBump = false }
    }
    private fun addCoins(diff: Int) { coins += diff; bumpCoins() }

    // Authoritative coin sync + local-cache refresh. Every balance change from the
    // server (seed, spin, shop, scratch, wheel) funnels through here so the fallback
    // cache is always the latest known balance.
    internal fun applyCoins(value: Int) {
        // Compares against the old value, so the bump runs only on a real change. It must come
        // before the assignment.
        if (coins != value) bumpCoins()
        coins = value
        GameApi.remember(appContext, value)
        // Mirror the fresh number into the wallet model so every reader agrees.
        wallet?.let { if (it.coins != value) wallet = it.copy(coins = value) }
    }

    // A server charge attempt ended in an error. If the error carries the server's
    // balance (see [GameApi.coins]), apply it; otherwise roll back to the balance
    // before the attempt.
    internal fun fail(e: Throwable, previous: Int) {
        // A cancelled request (e.g. after dispose) returns before any rollback, sound or toast.
        // The optimistic deduction stays on screen.
        if (e is kotlinx.coroutines.CancellationException) return
        play(Sound.Error)
        val taken = GameApi.coins(e)
        // Prefers the balance carried in the error. Falling back to the pre-attempt value assumes
        // nothing was charged.
        if (taken != null) applyCoins(taken)   // real balance from the error body
        else coins = previous                  // request never reached the server
        showToast(GameApi.message(e), "⚠️")
    }

    // ── sound ────────────────────────────────────────────────────────────────
    fun toggleSound() {
        soundOn = !soundOn
        prefs?.edit()?.putBoolean(SOUND_KEY, soundOn)?.apply()
        if (soundOn) play(Sound.Click)
    }

    fun showToast(text: String, icon: String = "🛠️") {
        toast = Toast(icon, text)
        toastJob?.cancel()
        // Cancels the previous hide timer so a new toast gets its full 2.6 s instead of vanishing
        // early.
        toastJob = scope.launch { delay(2600); toast = null }
    }

    enum class Sound { Click, Error, Spin, ReelStop, Win, Jackpot, Lose, Wheel, Scratch, Register }

    // Haptic mirror of every sound event. CONFIRM / REJECT only exist on
    // Android 11+, so we fall back for older devices. Haptics fire whenever a
    // host view is attached; the sounds only when the toggle is on.
    fun play(s: Sound) {
        // Haptics run even when sound is off. Only the audio below is gated by soundOn.
        hapticView?.let { v ->
            val api30 = Build.VERSION.SDK_INT >= 30
            val haptic = when (s) {
                Sound.Click, Sound.Scratch -> HapticFeedbackConstants.CLOCK_TICK
                Sound.ReelStop -> HapticFeedbackConstants.CONTEXT_CLICK
                Sound.Win, Sound.Jackpot, Sound.Register ->
                    if (api30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
                Sound.Spin, Sound.Wheel -> HapticFeedbackConstants.VIRTUAL_KEY
                Sound.Lose, Sound.Error -> if (api30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
            }
            // runCatching keeps a haptic failure from stopping the sound that follows.
            runCatching { v.performHapticFeedback(haptic) }
        }
        if (!soundOn) return
        CasinoSounds.play(s)
    }

    // ════════════════════════ SLOTS ════════════════════════
    val slotsBusy get() = spinningReels.isNotEmpty()

    fun spinSlots() {
        if (slotsBusy) return
        if (coins < bet) { play(Sound.Error); showToast("Не хватает Мастер-Коинов", "⚠️"); return }
        // Captured before the optimistic deduction so fail() can restore it. betSnap stops a bet
        // change during the spin from altering the stake sent.
        val before = coins            // pre-spin balance — restored if the server never saw us
        val betSnap = bet             // bound the server call to the stake we charged
        addCoins(-bet)   // optimistic stake deduction; the server result (below) is authoritative
        play(Sound.Spin)
        slotMessage = "Ищем жирный заказ…"; slotMessageKind = MessageKind.Idle
        spinningReels = setOf(0, 1, 2)
        val spinStarted = System.currentTimeMillis()

        // live spinning: all reels cycle
        scope.launch {
            while (spinningReels.isNotEmpty()) {
                for (i in spinningReels) {
                    reels[i] = reels[i].copy(mid = JackpotData.symbols.random())
                }
                delay(80)
            }
        }

        scope.launch { spinSlotsRound(betSnap, before, spinStarted) }
    }

    internal fun finishSlots(r: SlotsResult, symbols: List<SlotSymbol>) {
        spinningReels = emptySet()
        applyCoins(r.coins)
        when (r.kind) {
            "jackpot" -> {
                play(Sound.Jackpot)
                val s = symbols.first()
                slotMessage = "🔥 Джекпот! 3× ${s.name}: +${r.win} МК"
                slotMessageKind = MessageKind.Big
                showToast("Крупный куш: +${r.win} МК!", s.icon)
            }
            "pair" -> {
                play(Sound.Win)
                slotMessage = "👍 Пара инструментов! Ставка вернулась: +${r.win} МК"
                slotMessageKind = MessageKind.Win
            }
            else -> {
                play(Sound.Lose)
                slotMessage = JackpotData.losePhrases.random()
                slotMessageKind = MessageKind.Lose
            }
        }
        // Pull the canonical wallet once the round settles.
        refreshWallet()
    }

    // ════════════════════════ WHEEL ════════════════════════
    fun spinWheel() {
        if (wheelSpinning) return
        val cost = wheelCost
        if (coins < cost) { play(Sound.Error); showToast("Нужно $cost МК для вращения!", "⚠️"); return }
        val before = coins
        wheelSpinning = true
        addCoins(-cost)   // optimistic entry charge; the server result (below) is authoritative
        wheelMessageState = "Едем по адресу… Кто же откроет?"

        scope.launch {
            // On failure, the message and spinning flag are reset before fail() rolls back the
            // balance.
            val r = try { GameApi.wheel() } catch (e: Throwable) {
                wheelMessageState = null; wheelSpinning = false; fail(e, before); return@launch
            }
            val sectors = JackpotData.wheel
            // A sector index outside the local wheel table is clamped rather than allowed to throw
            // on sectors[idx].
            val idx = r.sector.coerceIn(0, sectors.lastIndex)
            val seg = 360.0 / sectors.size
            val jitter = (kotlin.random.Random.nextDouble() - 0.5) * seg * 0.6
            // Target is the centre of sector idx plus a jitter of at most ±30% of half a sector,
            // so it never crosses into a neighbour. With 8 sectors, seg is 45, and idx 2 gives
            // 112.5 ± 13.5 degrees.
            val target = idx * seg + seg / 2 + jitter
            val extra = kotlin.random.Random.nextInt(5, 9) * 360
            // Drops the partial turn, so the new angle starts from a whole multiple of 360. For
            // example, 1000 becomes 720.
            val base = wheelAngle - (wheelAngle % 360)
            // Rotating by 360 − target brings the target sector under the pointer. The double
            // modulo keeps the value in [0, 360).
            val norm = ((360 - target) % 360 + 360) % 360
            play(Sound.Wheel)
            // The angle only ever grows: 5 to 8 full turns (nextInt's upper bound is exclusive)
            // plus the offset. This makes every spin turn forward from where the last one stopped.
            wheelAngle = base + extra + norm
            // let the spin animation play out, then sync the confirmed balance
            delay(4000)
            applyCoins(r.coins)   // authoritative balance once the spin lands
            if (r.prize > 0) { play(Sound.Win); showToast("+${r.prize} МК! ${sectors[idx].label}", "🎉") }
            else play(Sound.Lose)
            wheelMessageState = sectors[idx].desc
            wheelSpinning = false
            loadWallet()
        }
    }

    val wheelMessage: String get() = wheelMessageState ?: "Крути колесо за $wheelCost МК!"

    // ════════════════════════ SCRATCH ════════════════════════
    val scratchActive get() = hasTicket && scratchLeft > 0

    val scratchMessage: String get() = when {
        !hasTicket -> "Купи билет за $scratchCost МК и открой 3 двери!"
        scratchActive -> "Осталось открыть дверей: $scratchLeft"
        else -> "Обход завершён! Сыграем ещё?"
    }

    /** Buy a ticket — one server round trip that returns coins + ticket. */
    fun buyScratch() {
        if (scratchActive || scratchBusy) return
        if (coins < scratchCost) { play(Sound.Error); showToast("Не хватает Мастер-Коинов", "⚠️"); return }
        val before = coins
        scratchBusy = true
        addCoins(-scratchCost)   // optimistic ticket price; the server result (below) is authoritative
        scope.launch {
            try {
                val r = GameApi.buyScratch()
                applyCoins(r.coins)   // authoritative balance
                play(Sound.Register)
                scratchOpened = emptyMap(); scratchAll = emptyMap()
                scratchLeft = r.left; hasTicket = true
            } catch (e: Throwable) {
                // The finally block resets scratchBusy even if fail() itself throws. The early
                // return skips the reset at the end.
                try { fail(e, before) } finally { scratchBusy = false }
                return@launch
            }
            scratchBusy = false
        }
    }

    fun openDoor(i: Int) {
        if (!scratchActive) {
            showToast("Сначала нажми «Играть ($scratchCost МК)» внизу!", "🎫"); return
        }
        // Only one door request can be in flight. A door already in scratchOpened (keyed by index)
        // is ignored.
        if (scratchBusy || i in scratchOpened) return
        scratchBusy = true   // freeze every door until this reveal resolves
        play(Sound.Scratch)
        val before = coins
        scope.launch { openDoor(i, before) }
    }

    // ════════════════ PREVIEW HELPERS ═══════
    // Setters so the @Preview cards can seed the otherwise private state fields
    // without a network call.
    internal fun previewWallet(w: GameWallet) { wallet = w; coins = w.coins }
    internal fun previewScratch(opened: Map<Int, Int>, left: Int, all: Map<Int, Int> = emptyMap()) {
        scratchOpened = opened; scratchAll = all; scratchLeft = left; hasTicket = true
    }
    internal fun previewSlots(message: String, kind: MessageKind, coins: Int) {
        slotMessage = message; slotMessageKind = kind; this.coins = coins
    }
    internal fun previewWheel(angle: Double) { wheelAngle = angle }

    // ════════════════════════ STORIES ════════════════════════
    suspend fun loadStories() {
        // On failure the current stories are kept rather than cleared.
        stories = runCatching { StoriesApi.feed() }.getOrDefault(stories)
    }

    fun reloadStoriesAsync() { scope.launch { loadStories() } }

    /**
     * ci and ai must already be valid (see valid()). hasUnseen is recomputed from all items in the
     * group.
     */
    internal fun updateStory(ci: Int, ai: Int, change: (StoryItem) -> StoryItem) {
        val groups = stories.toMutableList()
        val items = groups[ci].stories.toMutableList()
        items[ai] = change(items[ai])
        groups[ci] = groups[ci].copy(stories = items, hasUnseen = items.any { !it.seen })
        stories = groups
    }

    internal fun valid(ci: Int, ai: Int) = ci in stories.indices && ai in stories[ci].stories.indices

    /** Mark a slide seen. */
    fun markSeen(ci: Int, ai: Int) {
        if (!valid(ci, ai) || stories[ci].stories[ai].seen) return
        // The id is read before updateStory replaces the list, and it is sent after the local
        // change.
        val id = stories[ci].stories[ai].id
        updateStory(ci, ai) { it.copy(seen = true) }
        scope.launch { markSeen(id) }
    }

    /** Claim the slide's reward if it has one and it isn't claimed yet. */
    fun claimStory(ci: Int, ai: Int) {
        if (!valid(ci, ai)) return
        val story = stories[ci].stories[ai]
        if (story.claimed || story.reward <= 0) return
        scope.launch { claimStory(story, ci, ai) }
    }

    /** Emoji reaction; tapping the active one again clears it. */
    fun react(ci: Int, ai: Int, emoji: String) {
        if (!valid(ci, ai)) return
        val slide = stories[ci].stories[ai]
        // Tapping the active emoji stores an empty reaction locally, but the same emoji is still
        // sent to the server.
        updateStory(ci, ai) { it.copy(reaction = if (slide.reaction == emoji) "" else emoji) }
        play(Sound.Click)
        scope.launch { react(slide, emoji) }
    }

    /** Free-text reply to a slide. */
    fun reply(ci: Int, ai: Int, text: String) {
        if (!valid(ci, ai)) return
        val id = stories[ci].stories[ai].id
        scope.launch { sendReply(id, text) }
    }

    // ════════════════════════ SHOP ════════════════════════
    /** Shop purchase: spend coins; the server decides the outcome. */
    fun buy(item: JackpotData.ShopItem) {
        // An item already bought, or any purchase in flight, blocks a new request.
        if (item.id in bought || shopBusy) return
        if (coins < shopPrice(item)) { play(Sound.Error); showToast("Подкопи ещё Мастер-Коинов в слотах!"); return }
        shopBusy = true
        val before = coins
        scope.launch { buy(item, before) }
    }

    /** Inline guard before the confirm dialog: false + a toast if the ask can't be paid. */
    fun canAskStar(): Boolean {
        val s = stars
        // The ask is refused when the active stars have reached the max or a shop request is in
        // flight.
        if (s.active >= s.max || shopBusy) return false
        if (coins < s.price) { play(Sound.Error); showToast("Не хватает Мастер-Коинов", "⚠️"); return false }
        play(Sound.Click)
        return true
    }

    /**
     * There is no coin or star-limit check here; the confirm dialog is expected to be gated by
     * canAskStar().
     */
    fun buyStar() {
        if (shopBusy) return
        shopBusy = true
        val before = coins
        scope.launch {
            try {
                val w = GameApi.buyStar()
                applyWallet(w)   // the server returns the whole wallet
                play(Sound.Register)
                showToast("Звезда куплена! Рейтинг +${JackpotData.decimal(w.stars.delta)} на ${w.stars.days} дней", "⭐")
                loadWallet()
            } catch (e: Throwable) {
                try { fail(e, before) } finally { shopBusy = false }
                return@launch
            }
            shopBusy = false
        }
    }

    // ════════════════════════ COIN PACKS ════════════════════════
    /** Default pack: the 25 000 coin one, else the first. */
    val defaultPackId: Int? get() = packs.firstOrNull { it.coins == 25000 }?.id ?: packs.firstOrNull()?.id

    /** Master balance, e.g. "1 164.23 BYN" — null until the balance is known. */
    val balanceText: String? get() {
        val raw = masterBalance ?: return null
        // A balance string that does not parse as a number shows nothing.
        val amount = raw.toDoubleOrNull() ?: return null
        // The currency is taken from the first pack. BYN is used when there are no packs.
        val cur = packs.firstOrNull()?.currency ?: "BYN"
        return JackpotData.money(amount, cur)
    }

    fun buyPack(pack: GamePack, onDone: () -> Unit) {
        if (packBusy) return
        packBusy = true
        val before = coins
        scope.launch { buyPack(pack, before, onDone) }
    }

    private companion object {
        const val SOUND_KEY = "masterCoinsSound"
    }
}
