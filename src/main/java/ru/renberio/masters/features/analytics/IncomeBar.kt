/*
 * One bar for IncomeBars: id, label, value, and a flag choosing its highlight colour.
 */
package ru.renberio.masters.features.analytics

data class IncomeBar(
    val id: String,
    val label: String,
    val value: Double,
    val current: Boolean,
)
