/*
 * Implements Mutex with one state field and a FIFO queue of suspended waiters, both guarded by
 * synchronized on the instance. lock tries a fast grab first. If that fails, it retries under the
 * monitor and otherwise queues its continuation. unlock checks the caller, sets the state to the
 * head waiter's owner and only then resumes that waiter, so the lock moves with no gap. Cancelling
 * a queued waiter takes it out of the queue.
 */
package app.sync

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The state of a mutex: [locked] is the unlocked symbol, the locked symbol (no owner) or the owner.
 */
internal class Empty(@JvmField val locked: Any) {
    override fun toString(): String = "Empty[$locked]"
}

internal class MutexImpl(locked: Boolean) : Mutex {

    private class Waiter(val owner: Any?, val cont: CancellableContinuation<Unit>)

    /**
     * An ownerless start reuses lockedMutex, which unlock(null) can release.
     */
    private var state: Empty = if (locked) lockedMutex else unlockedMutex

    /**
     * Coroutines waiting for the lock, first asked first served.
     */
    private val waiters = ArrayDeque<Waiter>()

    override suspend fun lock(owner: Any?) {
        if (tryLock(owner))
            return
        // The retry under the monitor covers an unlock that lands between the failed fast path and
        // queuing. Without it, that unlock would find no waiter, and this coroutine would sleep on
        // a free lock.
        suspendCancellableCoroutine { cont ->
            synchronized(this) {
                if (tryLock(owner)) {
                    cont.resume(Unit)
                } else {
                    val waiter = Waiter(owner, cont)
                    waiters.addLast(waiter)
                    // A cancelled waiter still in the queue is removed, so a later unlock skips
                    // it.
                    cont.invokeOnCancellation { synchronized(this) { waiters.remove(waiter) } }
                }
            }
        }
    }

    override fun unlock(owner: Any?) {
        val next = synchronized(this) {
            check(state.locked !== unlocked) { "Mutex is not locked" }
            // A null owner skips the check, so unlock(null) releases any holder. If "a" holds the
            // lock, unlock("b") throws and unlock(null) succeeds.
            check(owner == null || state.locked === owner) { "Mutex is locked by ${state.locked}, not by $owner" }
            // The lock passes straight to the next waiter, so no newcomer can take it first.
            val next = waiters.removeFirstOrNull()
            state = if (next == null) unlockedMutex else ownedBy(next.owner)
            next
        }
        // The resume happens after the synchronized block, by which time the state already names
        // the new holder.
        next?.cont?.resume(Unit)
    }

    /**
     * This succeeds only from the unlocked state. A lock already held, even by the same owner,
     * returns false, so locking it again suspends.
     */
    private fun tryLock(owner: Any?): Boolean = synchronized(this) {
        if (state.locked !== unlocked)
            return false
        state = ownedBy(owner)
        return true
    }

    /**
     * A non-null owner gets its own Empty, and unlock later compares that owner by identity, not
     * by equals.
     */
    private fun ownedBy(owner: Any?): Empty = if (owner == null) lockedMutex else Empty(owner)
}
