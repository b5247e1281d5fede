/*
 * Holds one reaction emoji with an identifier that defaults to a fresh random UUID string.
 */
package ru.renberio.masters.features.game

import java.util.UUID

internal class FlyingReaction(val emoji: String, val id: String = UUID.randomUUID().toString())
