// Stand-in for Play services' CurrentLocationRequest (play-services-location): holds the priority only.
package com.google.android.gms.location

class CurrentLocationRequest private constructor(val priority: Int) {
    class Builder {
        private var priority = Priority.PRIORITY_HIGH_ACCURACY
        fun setPriority(priority: Int): Builder = apply { this.priority = priority }
        fun build(): CurrentLocationRequest = CurrentLocationRequest(priority)
    }
}
