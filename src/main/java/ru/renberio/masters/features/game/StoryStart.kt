/*
 * Pairs two Int values, channel and story, with value-based equality.
 */
package ru.renberio.masters.features.game

data class StoryStart(val channel: Int, val story: Int)
