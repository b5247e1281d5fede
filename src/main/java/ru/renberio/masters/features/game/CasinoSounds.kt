/*
 * Synthesizes each game sound once into a 16-bit mono PCM array, caches it per sound and plays it
 * on a new static AudioTrack every call. play starts a coroutine on the shared background scope,
 * which renders through render on a cache miss and then hands the samples to playPcm. That method
 * writes, plays, waits out the clip's length and releases the track. render sums enveloped
 * oscillator notes and filtered noise bursts into a float Track, then clamps the result and
 * converts it to shorts. Until init supplies an AudioManager, inCall stays false, so sounds play
 * even during calls.
 */
package ru.renberio.masters.features.game

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Синтез игровых звуков без ассетов: PCM-трек из нот и фильтрованного шума, рисуем массив
 * сэмплов один раз, кэшируем и воспроизводим AudioTrack-ом (USAGE_GAME, моно, 16 бит).
 *
 * Доработчику-дизайнеру: все параметры собраны в [render] — подкрутите под вкус.
 */
object CasinoSounds {

    private const val RATE = 44100
    /**
     * The SupervisorJob lets one failed playback coroutine end without cancelling other sounds
     * that are still playing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * getOrPut on a concurrent map may render the same sound twice when two calls race, but both
     * then play the value the map kept.
     */
    private val cache = ConcurrentHashMap<GameEngine.Sound, ShortArray>()
    private var audio: AudioManager? = null

    fun init(context: Context) {
        // Only the first successful lookup is kept; later calls ignore their context.
        if (audio == null) audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /** Идёт звонок или голосовая связь — игровые звуки не перебивают разговор. */
    private val inCall: Boolean get() { val m = audio?.mode; return m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION }

    /** Проиграть звук в фоне; во время звонка молчим. */
    fun play(sound: GameEngine.Sound) {
        // The call state is checked once, before launch, so a sound that is already playing is not
        // cut off when a call begins.
        if (inCall) return
        scope.launch {
            // Random pitches and timings are fixed at first render, so every later play of a sound
            // repeats the same pattern.
            val pcm = cache.getOrPut(sound) { render(sound) }
            try { playPcm(pcm) } catch (_: Throwable) {
                // Звук — украшение, не должен ронять игру
            }
        }
    }

    private suspend fun playPcm(pcm: ShortArray) {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()

        // In static mode the data must be written before play(), or there is nothing to play.
        track.write(pcm, 0, pcm.size)
        track.play()
        // ждём окончания проигрывания с небольшим запасом
        withContext(Dispatchers.Default) { delay(pcm.size * 1000L / RATE + 150) }
        // A failing stop must not skip release, or the native track would leak.
        try { track.stop() } catch (_: Throwable) {}
        track.release()
    }

    // ── Рецепты рисовки ──────────────────────────────────────────────────────

    private fun render(sound: GameEngine.Sound): ShortArray {
        // Times are in seconds; any note that runs past a Track's length is cut at its end.
        val t = when (sound) {
            GameEngine.Sound.Spin -> Track(1.3).apply {
                noise(0.0, 0.28, from = 400.0, to = 2400.0, vol = 0.35f, q = 0.8)
                note(90.0, 0.02, 0.18, Wave.Sine, 0.25f, glideTo = 55.0) // клик рычага
                // короткие треньканья с разбросом по высоте
                var at = 0.25
                // The ticks start at 0.25 s and come every 60 ms while before 1.2 s, which gives
                // 16 ticks, the last near 1.15 s.
                while (at < 1.2) {
                    note(Random.nextDouble(2200.0, 2500.0), at, 0.015, Wave.Square, 0.025f)
                    at += 0.06
                }
            }
            GameEngine.Sound.ReelStop -> Track(0.2).apply {
                note(140.0, 0.0, 0.12, Wave.Sine, 0.30f, glideTo = 70.0)
                noise(0.0, 0.05, from = 900.0, vol = 0.25f)
            }
            GameEngine.Sound.Win -> Track(1.0).apply {
                listOf(523.0, 659.0, 784.0, 1046.0).forEachIndexed { i, f ->
                    note(f, i * 0.09, 0.20, Wave.Triangle, 0.14f)
                }
                // Five coins fall at random start times between 0.25 and 0.85 s.
                coinShower(5, 0.6, 0.25)
            }
            GameEngine.Sound.Jackpot -> Track(2.2).apply {
                // фанфара вверх с подголоском октавой ниже
                listOf(523.0, 659.0, 784.0, 1046.0, 784.0, 1046.0, 1318.0).forEachIndexed { i, f ->
                    note(f, i * 0.12, 0.26, Wave.Square, 0.06f)
                    note(f / 2, i * 0.12, 0.26, Wave.Triangle, 0.08f)
                }
                // The held note starts at 0.86 s, while the last fanfare note (0.72 s + 0.26 s) is
                // still sounding, so the two overlap.
                note(1046.0, 0.86, 0.9, Wave.Triangle, 0.12f, vibrato = 8.0)
                coinShower(16, 1.6, 0.3)
            }
            GameEngine.Sound.Lose -> Track(1.35).apply {
                // нисходящий проигрыш
                listOf(392.0, 370.0, 349.0).forEachIndexed { i, f -> note(f, i * 0.22, 0.24, Wave.Sawtooth, 0.05f) }
                note(330.0, 0.66, 0.6, Wave.Sawtooth, 0.05f, vibrato = 7.0)
            }
            GameEngine.Sound.Wheel -> Track(4.0).apply {
                noise(0.0, 0.25, from = 500.0, to = 1800.0, vol = 0.25f, q = 0.8)
                // рулетка: тикающий шарик, замедляет ход
                var at = 0.1; var gap = 0.045
                // Each gap is 4.5% longer than the one before (0.045, 0.047, 0.049 s…), so the
                // ticks slow down like a settling ball.
                while (at < 3.9) {
                    note(1700.0, at, 0.02, Wave.Square, 0.035f)
                    at += gap; gap *= 1.045
                }
            }
            GameEngine.Sound.Scratch -> Track(0.3).apply {
                // Four bursts, 50 ms apart, each at a random cutoff; q = 2 gives damping of 0.5, a
                // narrower, ringing band.
                repeat(4) { i -> noise(i * 0.05, 0.06, Random.nextDouble(3500.0, 5000.0), vol = 0.30f, q = 2.0) }
            }
            GameEngine.Sound.Click -> Track(0.1).apply {
                note(1400.0, 0.0, 0.04, Wave.Square, 0.04f)
            }
            GameEngine.Sound.Register -> Track(0.9).apply {
                // мини-фанфара: шумовой всплеск + два тона + монеты
                noise(0.0, 0.08, from = 1500.0, vol = 0.3f)
                note(1568.0, 0.08, 0.35, Wave.Sine, 0.12f)
                note(2093.0, 0.14, 0.45, Wave.Sine, 0.10f)
                coinShower(3, 0.3, 0.2)
            }
            GameEngine.Sound.Error -> Track(0.4).apply {
                note(220.0, 0.0, 0.12, Wave.Square, 0.06f)
                note(180.0, 0.13, 0.18, Wave.Square, 0.06f)
            }
        }
        // Overlapping notes add together and can exceed 1. Clamping to ±0.95 keeps the short
        // conversion from wrapping around, with a peak of 31128.
        return ShortArray(t.samples.size) { i ->
            val s = t.samples[i].coerceIn(-0.95f, 0.95f)
            (s * 32767).toInt().toShort()
        }
    }

    private enum class Wave { Sine, Triangle, Square, Sawtooth }

    private class Track(seconds: Double) {
        val rate = RATE.toDouble()
        /**
         * The sample count is truncated: 0.2 s gives 8820 samples.
         */
        val samples = FloatArray((seconds * rate).toInt())

        /** Нота: [glideTo] — конечная частота плавного перехода, [vibrato] — глубина модуляции в герцах. */
        fun note(freq: Double, at: Double, len: Double, wave: Wave = Wave.Triangle,
                 vol: Float = 0.16f, glideTo: Double? = null, vibrato: Double = 0.0) {
            val start = (at * rate).toInt()
            val count = (len * rate).toInt()
            var phase = 0.0
            for (k in 0 until count) {
                val idx = start + k
                if (idx >= samples.size) break
                val x = k / rate
                // The glide is exponential, reaching glideTo at x = len; for the lever click
                // (90→55 Hz over 0.18 s), the midpoint is √(90·55) ≈ 70.4 Hz.
                val f = if (glideTo != null) (glideTo / freq).pow(x / len) * freq else freq
                // The vibrato rate is fixed at 6 Hz; the vibrato argument only sets the swing in
                // Hz.
                val fv = f + if (vibrato > 0) sin(TWO_PI * 6.0 * x) * vibrato else 0.0
                // Accumulating phase, rather than using f·x, keeps the waveform continuous while
                // the frequency changes.
                phase += TWO_PI * fv / rate
                val osc = when (wave) {
                    Wave.Sine -> sin(phase)
                    // Here p is the cycle position in [0,1); 1−4|p−0.5| runs from −1 at p = 0 to 1
                    // at p = 0.5.
                    Wave.Triangle -> { val p = (phase / TWO_PI) % 1.0; 1 - 4 * abs(p - 0.5) }
                    Wave.Square -> if ((phase / TWO_PI) % 1.0 < 0.5) 1.0 else -1.0
                    Wave.Sawtooth -> 2 * ((phase / TWO_PI) % 1.0) - 1
                }
                // быстрая атака, плавное затухание — без щелчков
                val attack = 0.008
                // At x = len the decay reaches about e^−9.2 ≈ 0.0001, so every note is near silent
                // by its end.
                val env = if (x < attack) x / attack else exp(-(x - attack) / len * 9.2)
                // Adding into the buffer mixes this note with everything already drawn at the same
                // time.
                samples[idx] += (osc * env).toFloat() * vol
            }
        }

        /** Шум через простой резонансный фильтр; [to] — конечная частота среза, [q] — добротность. */
        fun noise(at: Double, len: Double, from: Double, to: Double? = null,
                  vol: Float = 0.2f, q: Double = 1.2) {
            val start = (at * rate).toInt()
            val count = (len * rate).toInt()
            // A higher q means less damping and a sharper resonance around the cutoff.
            val damp = 1 / q
            var lp = 0.0; var bp = 0.0
            for (k in 0 until count) {
                val idx = start + k
                if (idx >= samples.size) break
                val x = k / rate
                val cutoff = if (to != null) (to / from).pow(x / len) * from else from
                // This is a state-variable filter coefficient of 2·sin(π·fc/rate). Capping the
                // cutoff at rate/6 (7350 Hz) limits it to 2·sin(π/6) = 1.
                val fcoef = 2 * sin(min(cutoff, rate / 6) * PI / rate)
                val input = Random.nextDouble(-1.0, 1.0)
                lp += fcoef * bp
                // bp uses the lp value just updated; the band-pass output is what gets mixed in.
                bp += fcoef * (input - lp - damp * bp)
                val attack = 0.01
                val env = if (x < attack) x / attack else exp(-(x - attack) / len * 9.2)
                samples[idx] += (bp * env).toFloat() * vol
            }
        }

        fun coin(at: Double, vol: Float = 0.09f) {
            // A coin is two sines: the second is a fifth higher (×1.5), enters 40 ms later at 80%
            // volume and decays more slowly.
            val f = Random.nextDouble(1800.0, 2300.0)
            note(f, at, 0.22, Wave.Sine, vol)
            note(f * 1.5, at + 0.04, 0.26, Wave.Sine, vol * 0.8f)
        }

        fun coinShower(count: Int, span: Double, from: Double = 0.0) {
            // Each coin starts at a uniform random time in [from, from + span) with a volume
            // between 0.05 and 0.1.
            repeat(count) { coin(Random.nextDouble(0.0, span) + from, vol = Random.nextDouble(0.05, 0.1).toFloat()) }
        }
    }

    private const val TWO_PI = 2 * PI
}
