/*
 * Enumerates four fixed kinds, Primary, Ghost, Red and Danger, with no behaviour attached.
 */
package ru.renberio.masters.core.ui.design

enum class BigKind { Primary, Ghost, Red, Danger }
