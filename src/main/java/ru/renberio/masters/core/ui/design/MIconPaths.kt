/*
 * Resolves an icon name to a fixed pair of path data and colour, held in one read-only map. Shapes
 * and colours are shared private constants, so several names give identical pairs. For example,
 * check and mic both give a green circle, and chevron-r repeats chev.
 */
package ru.renberio.masters.core.ui.design

import androidx.compose.ui.graphics.Color

/**
 * Icon name → placeholder: one plain solid shape (SVG path data on a 24-unit grid) and its colour, drawn filled
 * by [MIcon]. The icon art is missing; these are not pictures of the things. A control's states keep their shape
 * and change colour (mic green, micOff red); neighbouring controls differ in shape.
 */
object MIconPaths {
    /**
     * All paths are closed with Z and use absolute coordinates. CIRCLE is two arcs of radius 8
     * between (4,12) and (20,12), centred at (12,12), because a single arc cannot join a point to
     * itself.
     */
    private const val CIRCLE = "M4 12A8 8 0 1 1 20 12A8 8 0 1 1 4 12Z"
    private const val SQUARE = "M5 5H19V19H5Z"
    private const val UP = "M12 4L21 19H3Z"
    private const val DOWN = "M3 5H21L12 20Z"
    private const val RIGHT = "M6 3L20 12L6 21Z"
    private const val LEFT = "M18 3V21L4 12Z"
    private const val DIAMOND = "M12 3L21 12L12 21L3 12Z"
    private const val HEXAGON = "M12 3L20 7.5V16.5L12 21L4 16.5V7.5Z"
    private const val PENTAGON = "M12 3L21 10L17.5 20H6.5L3 10Z"
    /**
     * BAR is an 8 by 16 rectangle and WIDE an 18 by 10 one, both centred at (12,12), so they read
     * as upright and landscape versions of SQUARE's 14 by 14.
     */
    private const val BAR = "M8 4H16V20H8Z"
    private const val WIDE = "M3 7H21V17H3Z"
    /**
     * CROSS is a plus whose arms are 6 units wide (9 to 15) and reach the grid edges at 3 and 21.
     * SALTIRE traces an X in the same way.
     */
    private const val CROSS = "M9 3H15V9H21V15H15V21H9V15H3V9H9Z"
    private const val SALTIRE = "M3 6L6 3L12 9L18 3L21 6L15 12L21 18L18 21L12 15L6 21L3 18L9 12Z"

    /**
     * These are ARGB literals with alpha FF, so every colour is fully opaque.
     */
    private val GREEN = Color(0xFF34C759)
    private val RED = Color(0xFFFF3B30)
    private val ORANGE = Color(0xFFFF9500)
    private val YELLOW = Color(0xFFFFCC00)
    private val BLUE = Color(0xFF007AFF)
    private val INDIGO = Color(0xFF5856D6)
    private val PURPLE = Color(0xFFAF52DE)
    private val TEAL = Color(0xFF30B0C7)
    private val PINK = Color(0xFFFF2D55)
    private val BROWN = Color(0xFFA2845E)
    private val GRAY = Color(0xFF8E8E93)

    /**
     * Lookup is by exact string, so spellings such as chevron-down and chevDown are separate keys
     * with equal values. A name absent from the map gives null from get, and the caller decides
     * what to draw. Several unrelated names also coincide, such as image and photo, film and tv,
     * and car and monitor.
     */
    val all: Map<String, Pair<String, Color>> = mapOf(
        "back" to (LEFT to BLUE),
        "bell" to (UP to ORANGE),
        "cal" to (SQUARE to BLUE),
        "camera" to (HEXAGON to TEAL),
        "car" to (WIDE to BLUE),
        "chats" to (CIRCLE to BLUE),
        "check" to (CIRCLE to GREEN),
        "chev" to (RIGHT to GRAY),
        "chevDown" to (DOWN to GRAY),
        "chevLeft" to (LEFT to GRAY),
        "chevUp" to (UP to GRAY),
        "chevron-down" to (DOWN to GRAY),
        "chevron-r" to (RIGHT to GRAY),
        "clip" to (BAR to TEAL),
        "clock" to (CIRCLE to ORANGE),
        "code" to (HEXAGON to GREEN),
        "copy" to (SQUARE to INDIGO),
        "download" to (DOWN to BLUE),
        "edit" to (DIAMOND to ORANGE),
        "fileText" to (BAR to BLUE),
        "film" to (WIDE to PURPLE),
        "gamepad" to (WIDE to PINK),
        "hammer" to (BAR to BROWN),
        "hand" to (PENTAGON to YELLOW),
        "headset" to (SQUARE to PURPLE),
        "help" to (CIRCLE to BLUE),
        "hourglass" to (DOWN to YELLOW),
        "house" to (PENTAGON to BLUE),
        "image" to (SQUARE to TEAL),
        "inbox" to (SQUARE to GRAY),
        "key" to (DIAMOND to YELLOW),
        "lock" to (SQUARE to ORANGE),
        "mapPin" to (DOWN to RED),
        "message" to (CIRCLE to TEAL),
        "mic" to (CIRCLE to GREEN),
        "micOff" to (CIRCLE to RED),
        "monitor" to (WIDE to BLUE),
        "moon" to (CIRCLE to INDIGO),
        "music" to (DIAMOND to PINK),
        "navigation2" to (UP to BLUE),
        "out" to (RIGHT to RED),
        "pause" to (BAR to ORANGE),
        "phone" to (PENTAGON to GREEN),
        "phoneOff" to (PENTAGON to RED),
        "photo" to (SQUARE to TEAL),
        "pin" to (DOWN to GRAY),
        "play" to (RIGHT to GREEN),
        "plus" to (CROSS to BLUE),
        "pulse" to (HEXAGON to PURPLE),
        "smile" to (CIRCLE to YELLOW),
        "sparkles" to (DIAMOND to PURPLE),
        "sun" to (CIRCLE to YELLOW),
        "trash" to (SQUARE to RED),
        "tv" to (WIDE to PURPLE),
        "undo" to (LEFT to BLUE),
        "up" to (UP to BLUE),
        "user" to (UP to INDIGO),
        "volume" to (LEFT to BLUE),
        "volumeOff" to (LEFT to GRAY),
        "userPlus" to (CROSS to GREEN),
        "video" to (DIAMOND to GREEN),
        "videoOff" to (DIAMOND to RED),
        "videocam" to (DIAMOND to TEAL),
        "washer" to (CIRCLE to TEAL),
        "wrench" to (HEXAGON to BLUE),
        "x" to (SALTIRE to GRAY),
        "xCircle" to (SALTIRE to RED),
        "zap" to (DIAMOND to YELLOW),
    )
}
