package ru.renberio.masters.features.game

/** Символ слота: иконка, имя, множитель и вес. */
data class SlotSymbol(val icon: String, val name: String, val mult: Int, val weight: Int)
