/*
 * Maps each order-list tab to its display title and the statuses it shows.
 */
package ru.renberio.masters.core.model

/**
 * Order-list tabs and the statuses each one shows.
 */
enum class OrderTab(val title: String, val statuses: List<OrderStatus>) {
    New("Новые", listOf(OrderStatus.New, OrderStatus.NotDistributed)),
    Active("Актуальные", listOf(OrderStatus.Accepted, OrderStatus.InProgress)),
    Diagnostics("Диагностика", listOf(OrderStatus.ComplexDiagnostics)),
    /**
     * Each of the nine OrderStatus entries appears in exactly one tab, so a newly added status
     * appears in no tab until it is listed here.
     */
    History(
        "История",
        listOf(OrderStatus.Ready, OrderStatus.MasterRefusal, OrderStatus.ClientRefusal, OrderStatus.DidNotAccept),
    ),
}
