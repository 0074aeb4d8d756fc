/*
 * Defines an in-memory notes ContentProvider that can refuse calls, a helper that builds note
 * values, and a demo that drives ContentProviderWrapper through insert, query, call and delete. It
 * prints each result, and prints the failure from an empty note instead of letting it end the run.
 */
package unified.vpn.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The authority "notes" must match the one given to setupContentProvider.
 */
val NOTES: Uri = Uri.parse("content://notes/notes")

/** Text notes; refuses an empty note, and is busy for its first [busy] calls. */
class NotesProvider : ContentProvider() {
    val notes = mutableListOf<String>()
    // Counts every call routed through seen, including the ones that are refused.
    var attempts = 0
    var busy = 0

    // attempts is raised before the check, so refused calls are counted too. busy-- compares the
    // old value, so busy = 1 refuses one call with IllegalStateException "busy", then lets the
    // next one through.
    private fun <T> seen(block: () -> T): T {
        attempts++
        check(busy-- <= 0) { "busy" }
        return block()
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null

    override fun insert(uri: Uri, values: ContentValues?) = seen {
        val text = values?.getAsString("text")
        // A missing or empty text throws IllegalArgumentException before anything is added.
        require(!text.isNullOrEmpty()) { "empty note" }
        notes += text
        // The id is the new list size, so the third note gives .../notes/3.
        Uri.withAppendedPath(uri, "${notes.size}")
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = seen {
        MatrixCursor(arrayOf("text")).apply { notes.forEach { addRow(arrayOf(it)) } }
    }

    override fun call(method: String, arg: String?, extras: Bundle?) = seen {
        // Any method other than "count" throws, with no retry expected by the tests.
        if (method != "count") throw UnsupportedOperationException(method)
        Bundle().apply { putInt(method, notes.size) }
    }

    // Returns the size before clearing, for example 2 for two notes.
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = seen { notes.size.also { notes.clear() } }

    // update, getType and onCreate bypass seen and are never counted.
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

fun note(text: String) = ContentValues().apply { put("text", text) }

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Robolectric.setupContentProvider(NotesProvider::class.java, "notes")
        val wrapper = ContentProviderWrapper(RuntimeEnvironment.getApplication())
        println("insert: " + wrapper.insert(NOTES, note("milk")))
        println("insert: " + wrapper.insert(NOTES, note("bread")))
        wrapper.query(NOTES)!!.use { while (it.moveToNext()) println("query: " + it.getString(0)) }
        println("call: " + wrapper.call(NOTES, "count"))
        println("delete: " + wrapper.delete(NOTES, null, null))
        println(runCatching { wrapper.insert(NOTES, note("")) })
    }
}
