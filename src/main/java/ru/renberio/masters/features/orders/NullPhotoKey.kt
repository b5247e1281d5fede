/*
 * A single stateless function object that maps every string argument to null.
 */
package ru.renberio.masters.features.orders

private object NullPhotoKey : Function1<String, Nothing?> {
    override fun invoke(it: String) = null
}
