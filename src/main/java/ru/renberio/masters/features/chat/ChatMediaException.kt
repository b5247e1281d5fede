/*
 * Plain Exception subclass that carries only a message, with no cause.
 */
package ru.renberio.masters.features.chat

class ChatMediaException(message: String) : Exception(message)
