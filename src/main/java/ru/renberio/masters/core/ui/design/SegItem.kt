/*
 * One segment option: its value, visible title and badge count, zero by default.
 */
package ru.renberio.masters.core.ui.design

data class SegItem<T>(val value: T, val title: String, val badge: Int = 0)
