package ru.renberio.masters.features.calls

/**
 * Кольцевой буфер 16-битных сэмплов фиксированной ёмкости. Переполнение вытесняет
 * самые старые сэмплы; pop из пустого кольца даёт тишину (0). Не потокобезопасен:
 * [CallRecorder] зовёт его под своим lock.
 */
class SampleRing(private val capacity: Int) {
    private val buf = ShortArray(capacity)
    private var head = 0
    var count = 0
        private set

    fun push(sample: Short) {
        buf[(head + count) % capacity] = sample
        if (count < capacity) count++ else head = (head + 1) % capacity
    }

    fun pop(): Short {
        if (count == 0) return 0
        val s = buf[head]
        head = (head + 1) % capacity
        count--
        return s
    }

    fun clear() {
        head = 0
        count = 0
    }
}
