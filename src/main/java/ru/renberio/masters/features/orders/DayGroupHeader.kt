package ru.renberio.masters.features.orders

import androidx.compose.runtime.Composable

/** Заголовок группы дня: название, число заявок и признак первой группы. */
@Composable
fun DayGroupHeader(group: DayGroup, isFirst: Boolean) = DayHeader(group.title, group.orders.size, isFirst)
