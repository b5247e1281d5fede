package ru.renberio.masters.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Набор percent-сеток: [mode] (по умолчанию "single") и строки [grids].
 */
@Serializable
data class PercentGridsInfo(
    val mode: String = "single",
    val grids: List<Row> = emptyList(),
) {
    /**
     * Every field has a default, so a row with missing keys still decodes. percent and average
     * have no backing field and are not serialized. Math.round rounds halves up: 2.5 gives 3, -2.5
     * gives -2.
     */
    @Serializable
    data class Row(
        val key: String = "",
        val label: String = "",
        @SerialName("type_percent")
        val typePercent: String = "",
        /** Исходное значение поля `percent` как есть. */
        @SerialName("percent") val rawPercent: JsonElement? = null,
        /** Исходное значение поля `average` как есть. */
        @SerialName("average") val rawAverage: JsonElement? = null,
    ) {
        /** [rawPercent], приведённый к числу и округлённый до целого. */
        val percent: Int?
            get() = rawPercent.flexDouble()?.let { Math.round(it).toInt() }

        /** [rawAverage], приведённый к числу и округлённый до целого. */
        val average: Int?
            get() = rawAverage.flexDouble()?.let { Math.round(it).toInt() }
    }
}
