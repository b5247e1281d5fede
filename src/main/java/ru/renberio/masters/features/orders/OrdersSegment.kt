package ru.renberio.masters.features.orders

/** Segment of the orders list. */
enum class OrdersSegment { Active, Diag, Done }
