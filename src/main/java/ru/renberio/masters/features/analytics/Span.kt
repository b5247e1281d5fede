/*
 * Lists four selectable spans: Week, Month, Custom and All.
 */
package ru.renberio.masters.features.analytics

enum class Span { Week, Month, Custom, All }
