package app.sync

/**
 * A coroutine mutex. lock suspends while another holds it; unlock hands it to the next waiter, in
 * the order they asked. Unlocking when not locked, or with another owner, throws
 * IllegalStateException.
 */
interface Mutex {
    suspend fun lock(owner: Any?)

    fun unlock(owner: Any?)
}
