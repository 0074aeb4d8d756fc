/*
 * Wraps android.util.Log under one fixed tag, exposing only error logging with an optional
 * throwable.
 */
package unified.vpn.sdk

import android.util.Log

internal class Logger private constructor(private val tag: String) {

    companion object {
        fun create(tag: String) = Logger(tag)
    }

    fun error(message: String, e: Throwable? = null) {
        Log.e(tag, message, e)
    }
}
