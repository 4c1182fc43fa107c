/*
 * Stand-in for Firebase Analytics (not served): keeps each logged event, its name and a copy of its
 * parameters, in memory, and writes it to Log.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    /**
     * The real class has no such list.
     */
    val events: MutableList<Pair<String, Bundle>> = mutableListOf()

    fun logEvent(name: String, params: Bundle?) {
        val copy = Bundle(params ?: Bundle())
        events.add(name to copy)
        Log.i("FirebaseAnalytics", "$name $copy")
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
