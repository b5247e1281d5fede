/*
 * Declares the Application subclass, which adds no behaviour.
 */
package ru.renberio.masters

import android.app.Application

class MastersApp : Application()
