/*
 * Declares a first-come lock for coroutines with an optional owner check. It also holds the marker
 * symbols and the shared Empty states that MutexImpl switches between. createMutex builds the
 * lock, and withLock runs an action between lock and unlock.
 */
package app.sync

import app.internal.Symbol

/**
 * A coroutine mutex. lock suspends while another holds it; unlock hands it to the next waiter, in
 * the order they asked. Unlocking when not locked, or with another owner, throws
 * IllegalStateException.
 */
interface Mutex {
    suspend fun lock(owner: Any?)

    fun unlock(owner: Any?)
}

internal val lockFail: Symbol = Symbol("LOCK_FAIL")

internal val unlockFail: Symbol = Symbol("UNLOCK_FAIL")

internal val locked: Symbol = Symbol("LOCKED")

internal val unlocked: Symbol = Symbol("UNLOCKED")

/**
 * These shared states stand for an unlocked mutex and for a lock held with no owner, so neither
 * case allocates a new Empty.
 */
internal val lockedMutex: Empty = Empty(locked)

internal val unlockedMutex: Empty = Empty(unlocked)

/**
 * With locked = true the mutex starts held with no owner. unlock(null) then passes, while any
 * non-null owner fails the identity check.
 */
fun createMutex(locked: Boolean = false): Mutex =
    MutexImpl(locked)

/**
 * With the default null owner, the closing unlock(null) skips the owner check.
 */
suspend inline fun <T> Mutex.withLock(
    owner: Any? = null,
    action: () -> T
): T {
    // Locking happens before the try, so if lock throws, the finally block never runs and no
    // unlock is attempted.
    lock(owner)
    try {
        // The finally runs on a normal return, on a thrown exception and on cancellation, so the
        // lock is always given back once it was taken.
        return action()
    } finally {
        unlock(owner)
    }
}
