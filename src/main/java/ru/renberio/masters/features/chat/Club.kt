/*
 * Display helpers for club rooms: fixed labels and colors, Russian plural forms for counts, post
 * text trimmed against its metadata, and link shortening and opening.
 */
package ru.renberio.masters.features.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color

object Club {
    const val AI_NAME = "✨ Ассистент"
    const val COMPOSER_HINT = "Сообщение… @Ассистент — спросить ИИ"
    val aiColor: Color = Color(0xFF8B5CF6)
    private val channelBlue: Color = Color(0xFF3390EC)
    private val chatGreen: Color = Color(0xFF5FBE5F)

    fun avatarColor(club: ClubRoomInfo): Color = if (club.isChannel) channelBlue else chatGreen

    fun listTitle(club: ClubRoomInfo): String = if (club.isChannel) "Клуб · ${club.short}" else "Чат мастеров · ${club.short}"

    /**
     * Russian plural rule: 1, 21 and 101 take the singular, 2–4 and 22–24 the few form, and 11–14
     * the many form; e.g. 112 gives "комментариев" because 112 % 100 is 12.
     */
    fun comments(n: Int): String = "$n " + when {
        n % 10 == 1 && n % 100 != 11 -> "комментарий"
        n % 10 in 2..4 && (n % 100 !in 12..14) -> "комментария"
        else -> "комментариев"
    }

    fun people(n: Int, one: String, few: String, many: String): String = "$n " + when {
        n % 10 == 1 && n % 100 != 11 -> one
        n % 10 in 2..4 && (n % 100 !in 12..14) -> few
        else -> many
    }

    // Post text without the repeated label/title lines, the sources line and the video link line.
    fun body(m: ChatMessage, meta: ClubPostMeta): String {
        // A non-blank body from the metadata wins outright; the stripping below only runs as a
        // fallback.
        meta.body?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        val lines = m.message.split("\n").toMutableList()
        if (lines.firstOrNull()?.trim() == meta.label.trim() && meta.label.isNotBlank()) lines.removeAt(0)
        if (lines.firstOrNull()?.trim() == meta.title.trim() && meta.title.isNotBlank()) lines.removeAt(0)
        return lines
            .filter { line ->
                val t = line.trim()
                if (t.startsWith("Источники:")) return@filter false
                // A ▶ line is dropped only when the post has a non-empty video URL and the line
                // contains it.
                if (t.startsWith("▶") && !meta.video?.url.isNullOrEmpty() && t.contains(meta.video?.url.orEmpty())) return@filter false
                true
            }
            .joinToString("\n")
            .trim()
    }

    fun host(url: String): String = runCatching { Uri.parse(url).host?.removePrefix("www.")?.takeUnless(String::isEmpty) }.getOrNull() ?: url

    fun open(context: Context, url: String) {
        // Nothing opens when safeURL returns null; startActivity failures are swallowed by
        // runCatching.
        val safe = RichText.safeURL(url) ?: return
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(safe)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
