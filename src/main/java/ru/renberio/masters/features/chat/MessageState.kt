/*
 * Three message states, whose ordinals and comparisons follow the order Pending, Delivered, Read.
 */
package ru.renberio.masters.features.chat

enum class MessageState {
    Pending,
    Delivered,
    Read
}
