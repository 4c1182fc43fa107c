/*
 * Stand-in for Firebase (not served): the entry point of its Kotlin extensions.
 */
package com.google.firebase.ktx

object Firebase
