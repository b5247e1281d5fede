/*
 * Two internal destinations Home can open: the keys screen, or one order's detail by its id.
 */
package ru.renberio.masters.features.home

internal interface HomeRoute {
    data object Keys : HomeRoute
    data class OrderDetail(val id: Int) : HomeRoute
}
