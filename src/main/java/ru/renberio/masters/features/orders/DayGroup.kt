/*
 * Collects the orders for one titled day; the list is mutable, so callers can append to it.
 */
package ru.renberio.masters.features.orders

import ru.renberio.masters.core.model.Order

class DayGroup(val title: String, val sortKey: Double, val orders: MutableList<Order> = mutableListOf())
