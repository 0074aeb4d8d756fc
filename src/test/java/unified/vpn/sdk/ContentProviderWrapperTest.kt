/*
 * Exercises ContentProviderWrapper against an in-memory NotesProvider, checking both the results
 * it returns and how many calls reach the provider. The tests expect IllegalStateException and
 * IllegalArgumentException to be retried, and UnsupportedOperationException to be rethrown after
 * one call.
 */
package unified.vpn.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentProviderWrapperTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with an empty provider and
     * zero attempts.
     */
    private val provider = Robolectric.setupContentProvider(NotesProvider::class.java, "notes")
    private val wrapper = ContentProviderWrapper(RuntimeEnvironment.getApplication())

    @Test
    fun insertAndQuery() {
        // The list starts empty, so the first insert gives size 1 and the URI ends in /1.
        assertEquals("content://notes/notes/1", wrapper.insert(NOTES, note("milk")).toString())
        wrapper.query(NOTES)!!.use { it.moveToFirst(); assertEquals("milk", it.getString(0)) }
    }

    @Test
    fun callAndDelete() {
        // Seeding the list directly skips seen, so attempts stays 0.
        provider.notes += listOf("a", "b")
        assertEquals(2, wrapper.call(NOTES, "count")!!.getInt("count"))
        assertEquals(2, wrapper.delete(NOTES, null, null))
        assertEquals(0, provider.notes.size)
    }

    @Test
    fun recoverableErrorThatClearsIsRetried() {
        // Two refusals then one success: busy goes 2, 1, 0, passing only on the third call.
        provider.busy = 2
        wrapper.insert(NOTES, note("milk"), delayMs = 1)
        assertEquals(3, provider.attempts)
        assertEquals(listOf("milk"), provider.notes)
    }

    @Test
    fun recoverableErrorThatLastsIsRethrown() {
        // The empty note fails require on every call, so all four attempts are used before the
        // exception surfaces.
        assertThrows(IllegalArgumentException::class.java) { wrapper.insert(NOTES, note(""), 4, 1) }
        assertEquals(4, provider.attempts)
    }

    @Test
    fun otherErrorIsRethrownAtOnce() {
        assertThrows(UnsupportedOperationException::class.java) { wrapper.call(NOTES, "x") }
        assertEquals(1, provider.attempts)
    }

    @Test
    fun noRetriesCallsNothing() {
        // A zero count means no provider call: insert yields null and delete yields 0.
        assertNull(wrapper.insert(NOTES, note("milk"), 0))
        assertEquals(0, wrapper.delete(NOTES, null, null, 0))
        assertEquals(0, provider.attempts)
    }
}
