/*
 * Sorts order-type strings into display groups, each with a label, an icon name and a color built
 * with hex.
 */
package ru.renberio.masters.core.model

import androidx.compose.ui.graphics.Color
import ru.renberio.masters.core.ui.design.hex

/** Groups of order types with their label, icon and color. */
enum class OrderTypeGroup(val label: String, val icon: String, val color: Color) {
    Pc("ПК", "monitor", hex(0x665FFF)),
    Appliance("Бытовая", "washer", hex(0x2A9EF1)),
    Tv("ТВ", "tv", hex(0xD669ED)),
    Hour("Мастер на час", "hammer", hex(0xFFA85C)),
    Web("Сайты", "code", hex(0x54CB68)),
    ;

    companion object {
        /**
         * Matches strings exactly: four appliance types map to Appliance, and a null type or any
         * unlisted string, including a different spelling, falls back to Hour, so the result is
         * never null.
         */
        fun of(type: String?) = when (type.orEmpty()) {
            "Холодильники и морозилки" -> Appliance
            "Плиты, духовки, свч" -> Appliance
            "Разработка сайтов" -> Web
            "Телевизоры" -> Tv
            "Компьютеры" -> Pc
            "Стиралки посудомойки" -> Appliance
            "Кондиционеры" -> Appliance
            else -> Hour
        }
    }
}
