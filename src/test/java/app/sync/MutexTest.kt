/*
 * Tests MutexImpl through createMutex and withLock inside runBlocking, whose single thread makes
 * the interleaving deterministic. The tests cover FIFO order and mutual exclusion, release when
 * the action throws, a mutex created locked, and the IllegalStateException cases of unlock.
 */
package app.sync

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MutexTest {

    @Test
    fun withLockRunsActionsOneAtATimeInTheOrderTheyAskedAndReturnsTheResult() = runBlocking {
        val mutex = createMutex()
        val order = mutableListOf<Int>()
        var running = 0
        // The async coroutines start in launch order on runBlocking's event loop. Coroutine 1
        // takes the lock, and the delay keeps it held while 2 and 3 reach lock and queue in that
        // order.
        val results = (1..3).map { n ->
            async {
                mutex.withLock {
                    running++
                    assertEquals(1, running)
                    delay(20)
                    order += n
                    running--
                    n * 10
                }
            }
        }.awaitAll()

        assertEquals(listOf(1, 2, 3), order)
        // awaitAll keeps the async order, so the results are n * 10 for n = 1, 2, 3.
        assertEquals(listOf(10, 20, 30), results)
    }

    @Test
    fun anActionThatThrowsReleasesTheLockAndTheCallerGetsTheException() = runBlocking {
        val mutex = createMutex()
        val thrown = IllegalArgumentException("action failed")
        try {
            mutex.withLock { throw thrown }
            @Suppress("UNREACHABLE_CODE")
            fail("the exception did not reach the caller")
        } catch (e: IllegalArgumentException) {
            assertSame(thrown, e)
        }
        // This second withLock can only finish if the throwing action released the lock.
        assertEquals("after", mutex.withLock { "after" })
    }

    @Test
    fun aMutexCreatedLockedWaitsForItsHolderToUnlock() = runBlocking {
        val mutex = createMutex(locked = true)
        val entered = CompletableDeferred<Unit>()
        launch { mutex.withLock { entered.complete(Unit) } }
        // A few yields let the launched coroutine reach lock and queue there, since the mutex is
        // already held.
        repeat(5) { yield() }
        assertFalse(entered.isCompleted)

        // unlock(null) passes against the ownerless locked state and hands the lock straight to
        // the queued coroutine.
        mutex.unlock(null)
        entered.await()
        assertTrue(entered.isCompleted)
    }

    @Test
    fun unlockingWhenNotLockedOrWithAnotherOwnerThrows() = runBlocking {
        val mutex = createMutex()
        assertUnlockFails { mutex.unlock(null) }

        mutex.lock("owner")
        // Owners are compared by identity, and these two literals are different objects.
        assertUnlockFails { mutex.unlock("someone else") }
        mutex.unlock("owner")
        // The second unlock finds the mutex already unlocked.
        assertUnlockFails { mutex.unlock("owner") }
    }

    /**
     * Only IllegalStateException counts as the expected failure. Any other exception escapes and
     * fails the test.
     */
    private fun assertUnlockFails(unlock: () -> Unit) {
        try {
            unlock()
            fail("unlock did not throw")
        } catch (expected: IllegalStateException) {
        }
    }
}
