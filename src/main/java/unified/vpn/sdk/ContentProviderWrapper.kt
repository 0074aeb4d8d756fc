/*
 * Runs ContentResolver call, query, insert and delete on the IO dispatcher while blocking the
 * caller, and retries failures that look transient. Each public method hands its resolver call to
 * retryOrNull. Only IllegalStateException and IllegalArgumentException are retried, with a wait
 * that grows by delayMs each attempt. Other errors, and the last failure, are rethrown.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

internal class ContentProviderWrapper(context: Context) {

    companion object {
        private val LOGGER = Logger.create("SafeContentProviderWrapper")
    }

    private val resolver = context.contentResolver

    /**
     * runBlocking holds the calling thread until the resolver call and every retry delay have
     * finished.
     */
    fun call(
        uri: Uri,
        method: String,
        arg: String? = null,
        extras: Bundle? = null,
        retries: Int = 3,
        delayMs: Long = 100L
    ): Bundle? = runBlocking(Dispatchers.IO) {
        retryOrNull(retries, delayMs) {
            resolver.call(uri, method, arg, extras)
        }
    }

    /**
     * The Cursor is returned open and the caller must close it; the annotation silences lint's
     * warning about that.
     */
    @SuppressLint("Recycle")
    fun query(
        uri: Uri,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
        retries: Int = 3,
        delayMs: Long = 100L
    ): Cursor? = runBlocking(Dispatchers.IO) {
        retryOrNull(retries, delayMs) {
            resolver.query(uri, projection, selection, selectionArgs, sortOrder)
        }
    }

    fun insert(
        uri: Uri,
        values: ContentValues?,
        retries: Int = 3,
        delayMs: Long = 100L
    ): Uri? = runBlocking(Dispatchers.IO) {
        retryOrNull(retries, delayMs) {
            resolver.insert(uri, values)
        }
    }

    fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?,
        retries: Int = 3,
        delayMs: Long = 100L
    ): Int = runBlocking(Dispatchers.IO) {
        // A null result, which only occurs when retries is zero or less, is reported as 0 deleted
        // rows.
        retryOrNull(retries, delayMs) {
            resolver.delete(uri, selection, selectionArgs)
        } ?: 0
    }

    private suspend fun <T> retryOrNull(
        retries: Int,
        delayMs: Long,
        block: () -> T
    ): T? {
        // With retries at zero or below, block never runs and null is returned.
        repeat(retries) { attempt ->
            try {
                return block()
            } catch (e: Throwable) {
                val isRecoverable = isRecoverableError(e)
                val isLastAttempt = attempt == retries - 1

                if (isRecoverable && !isLastAttempt) {
                    LOGGER.error(
                        "Recoverable ContentProvider error, retrying... [${attempt + 1}/$retries]: ${e.message}"
                    )
                    // With retries=3 and delayMs=100, the waits are 100 ms and then 200 ms, and a
                    // third failure is rethrown.
                    delay(delayMs * (attempt + 1)) // линейный инкремент задержки
                } else {
                    LOGGER.error(
                        if (isRecoverable) "Final ContentProvider error after retries"
                        else "Non-recoverable ContentProvider error",
                        e
                    )
                    throw e // пробрасываем исключение
                }
            }
        }
        return null
    }

    private fun isRecoverableError(e: Throwable): Boolean {
        // Any other Throwable, such as SecurityException, is rethrown after the first failure.
        return e is IllegalStateException || e is IllegalArgumentException
    }
}
