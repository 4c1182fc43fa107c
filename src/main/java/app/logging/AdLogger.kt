/*
 * Builds each debug line from the first stack frame outside AdLogger. A call from method bar of
 * class a.b.Foo logs "Foo.bar: msg", or just "Foo.bar" when no message is given.
 */
package app.logging

import android.util.Log

/**
 * The one logger: writes the calling method, and the message if any, to android.util.Log.
 */
object AdLogger {
    private const val TAG = "AdLogger"

    fun log(message: String? = null) {
        val caller = Throwable().stackTrace.first { it.className != AdLogger::class.java.name }
        val method = caller.className.substringAfterLast('.') + "." + caller.methodName
        Log.d(TAG, if (message == null) method else "$method: $message")
    }
}
