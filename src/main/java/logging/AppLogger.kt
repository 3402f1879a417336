/*
 * Forwards warnings and errors unchanged to android.util.Log, passing the throwable too when one
 * is given.
 */
package logging

import android.util.Log

object AppLogger {
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
