/*
 * Exception carrying only a message, with no cause or extra fields.
 */
package ru.renberio.masters.features.auth

class OnboardFailure(message: String) : Exception(message)
