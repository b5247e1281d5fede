/*
 * Groups three SlotSymbol values, top, middle and bottom, as one reel.
 */
package ru.renberio.masters.features.game

data class Reel(val top: SlotSymbol, val mid: SlotSymbol, val bottom: SlotSymbol)
