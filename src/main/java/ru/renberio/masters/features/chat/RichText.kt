/*
 * Turns message text plus typed entity spans (type, offset, length, optional url) into a Compose
 * AnnotatedString, and edits those span lists as the text changes. pieces cuts the text at every
 * span boundary so that each piece has one fixed set of types, and attributed turns each piece
 * into a SpanStyle or a URL link. normalize clamps, sorts and merges spans; remove and covers act
 * on a character range, and shift carries spans across a text edit and then normalizes them. Every
 * function is stateless and returns new lists.
 */
package ru.renberio.masters.features.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/** Rich-text runs + message entities: parse, shift, merge, strip. */
object RichText {
    /**
     * The order of this list is the second sort key in normalize; a type missing from it gets
     * index -1 and sorts first at its offset.
     */
    val types = listOf("quote", "pre", "link", "bold", "italic", "underline",
        "strike", "code", "spoiler")
    private val quoteFg = Color(0.12f, 0.42f, 0.75f)

    private val sysBlue = Color(0xFF007AFF)
    private val sysGray = Color(0xFF8E8E93)

    /** Allow only http(s) / tel / mailto; bare addresses get an https:// prefix. */
    fun safeURL(raw: String?): String? {
        val t = (raw ?: "").trim()
        if (t.isEmpty()) return null
        val lower = t.lowercase()
        if (lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("tel:") || lower.startsWith("mailto:")) {
            // Known schemes come back unchanged unless they contain whitespace.
            return if (t.any { it.isWhitespace() }) null else t
        }
        // Any other scheme prefix, such as "javascript:", is rejected; so is "example.com:8080",
        // because it also matches this pattern.
        if (Regex("^[a-z][a-z0-9+.-]*:").containsMatchIn(lower)) return null
        val prefixed = "https://$t"
        return if (prefixed.any { it.isWhitespace() }) null else prefixed
    }

    data class Piece(val text: String, val types: Set<String>, val url: String?, val start: Int)

    fun pieces(text: String, entities: List<MessageEntity>): List<Piece> {
        val chars = text
        val len = chars.length
        /**
         * With no entities or empty text, the result is one unstyled piece at offset 0.
         */
        if (entities.isEmpty() || len == 0) return listOf(Piece(text, emptySet(), null, 0))
        /**
         * The sorted set drops duplicate boundaries; clamping keeps every cut inside [0, len].
         */
        val cuts = sortedSetOf(0, len)
        for (e in entities) {
            cuts += e.offset.coerceIn(0, len)
            cuts += (e.offset + e.length).coerceIn(0, len)
        }
        val list = cuts.toList()
        val out = ArrayList<Piece>()
        for (i in 0 until list.size - 1) {
            val s = list[i]; val en = list[i + 1]
            if (en <= s) continue
            // Example: "hello world" with bold 0..5 and link 3..8 gives cuts 0,3,5,8,11, so the
            // pieces are "hel" {bold}, "lo" {bold, link}, " wo" {link} and "rld" {}.
            val covered = entities.filter { it.offset <= s && it.offset + it.length >= en }
            // When links overlap, the first one in the list wins; an unsafe url becomes null, so
            // the piece keeps the link type but gets no link.
            val linkURL = covered.firstOrNull { it.type == "link" }
            out += Piece(
                text.substring(s, en),
                covered.map { it.type }.toSet(),
                linkURL?.let { safeURL(it.url) },
                s,
            )
        }
        return out
    }

    fun hasSpoiler(entities: List<MessageEntity>): Boolean = entities.any { it.type == "spoiler" }

    fun attributed(
        text: String,
        entities: List<MessageEntity>,
        size: Float = 16f,
        revealSpoilers: Boolean = false,
        linkColor: Color = Color(0xFF3390EC),
    ): AnnotatedString = buildAnnotatedString {
        for (p in pieces(text, entities)) {
            if (p.types.isEmpty()) {
                append(p.text)
                continue
            }
            // Code and pre are one point smaller than size; for example, 16 becomes 15.sp.
            val mono = p.types.contains("code") || p.types.contains("pre")
            val decos = buildList {
                // A piece with a usable url is underlined even without an underline entity.
                if (p.types.contains("underline") || p.url != null) add(TextDecoration.Underline)
                if (p.types.contains("strike")) add(TextDecoration.LineThrough)
            }
            var st = SpanStyle(
                fontFamily = if (mono) FontFamily.Monospace else null,
                fontSize = if (mono) (size - 1).sp else TextUnit.Unspecified,
                fontWeight = if (p.types.contains("bold")) FontWeight.SemiBold else null,
                fontStyle = if (p.types.contains("italic")) FontStyle.Italic else null,
                textDecoration = if (decos.isEmpty()) null else TextDecoration.combine(decos),
                background = if (mono) Color.Gray.copy(alpha = 0.16f) else Color.Unspecified,
            )
            // Quote is merged before spoiler, so a hidden spoiler's transparent color and gray
            // background override the quote colors.
            if (p.types.contains("quote")) st = st.merge(SpanStyle(
                color = quoteFg,
                background = sysBlue.copy(alpha = 0.10f),
            ))
            val spoiler = p.types.contains("spoiler") && !revealSpoilers
            if (spoiler) st = st.merge(SpanStyle(
                color = Color.Transparent,
                background = sysGray.copy(alpha = 0.55f),
            ))
            // A hidden spoiler gets no link annotation, so it can't be tapped; in a link,
            // linkColor overrides any quote color.
            if (p.url != null && !spoiler) {
                withLink(LinkAnnotation.Url(p.url, TextLinkStyles(st.merge(SpanStyle(color = linkColor))))) {
                    append(p.text)
                }
            } else {
                withStyle(st) { append(p.text) }
            }
        }
    }

    fun normalize(list: List<MessageEntity>, size: Int): List<MessageEntity> {
        // Offsets are clamped to [0, size] and empty spans are dropped; the rest are sorted by
        // offset, then by their position in types.
        val clean = list.mapNotNull { e ->
            val start = maxOf(0, e.offset)
            val end = min(size, e.offset + e.length)
            if (end <= start) null else MessageEntity(e.type, start, end - start, e.url)
        }.sortedWith(compareBy({ it.offset }, { types.indexOf(it.type) }))

        val out = ArrayList<MessageEntity>()
        for (e in clean) {
            // The search finds the latest span with the same type and url, not only the previous
            // span. Touching spans merge too: bold 0..3 and bold 3..5 become bold 0..5.
            val j = out.indexOfLast { it.type == e.type && it.url == e.url }
            if (j >= 0 && out[j].offset + out[j].length >= e.offset) {
                val end = max(out[j].offset + out[j].length, e.offset + e.length)
                out[j] = MessageEntity(e.type, out[j].offset, end - out[j].offset, e.url)
            } else {
                out += e
            }
        }
        return out
    }

    /** Partial removal/truncation of [type] spans inside [start,end). null type = all styles. */
    fun remove(list: List<MessageEntity>, type: String?, start: Int, end: Int): List<MessageEntity> {
        val out = ArrayList<MessageEntity>()
        for (e in list) {
            val eEnd = e.offset + e.length
            // A matching span is split into the parts outside the range: bold 0..10 with the range
            // 3..5 leaves bold 0..3 and bold 5..10. The output is neither sorted nor merged.
            if ((type == null || e.type == type) && eEnd > start && e.offset < end) {
                if (e.offset < start) out += e.copy(length = start - e.offset)
                if (eEnd > end) out += e.copy(offset = end, length = eEnd - end)
                continue
            }
            out += e
        }
        return out
    }

    /** True when every index in [start, end) lies inside an entity of [type]. */
    fun covers(list: List<MessageEntity>, type: String, start: Int, end: Int): Boolean =
        (start until end).all { i -> list.any { it.type == type && it.offset <= i && i < it.offset + it.length } }

    fun shift(old: String, new: String, list: List<MessageEntity>): List<MessageEntity> {
        if (old == new || list.isEmpty()) return list
        var prefix = 0
        val minLen = min(old.length, new.length)
        // The edit is found as the common prefix and suffix. The suffix is limited so that it
        // never overlaps the prefix.
        while (prefix < minLen && old[prefix] == new[prefix]) prefix++
        var suffix = 0
        while (suffix < minLen - prefix &&
            old[old.length - 1 - suffix] == new[new.length - 1 - suffix]
        ) suffix++
        val oldMiddleEnd = old.length - suffix
        val delta = new.length - old.length

        // Example: "abcd" to "abXcd" gives prefix 2, suffix 2, oldMiddleEnd 2 and delta 1.
        // Positions up to the prefix stay, positions at or after oldMiddleEnd move by delta, and
        // positions inside the replaced middle collapse to prefix.
        fun map(pos: Int): Int = when {
            pos <= prefix -> pos
            pos >= oldMiddleEnd -> pos + delta
            else -> prefix
        }
        return normalize(list.map { e ->
            val start = if (e.offset == prefix && oldMiddleEnd == prefix) e.offset + delta else map(e.offset)
            val end = map(e.offset + e.length)
            // Deleting a span's whole text gives length 0, and normalize then drops the span.
            MessageEntity(e.type, start, end - start, e.url)
        }, new.length)
    }
}
