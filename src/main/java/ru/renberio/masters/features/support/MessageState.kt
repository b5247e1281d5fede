package ru.renberio.masters.features.support

/** Состояние сообщения. */
enum class MessageState { Pending, Delivered, Read }
