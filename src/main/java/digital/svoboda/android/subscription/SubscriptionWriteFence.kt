package digital.svoboda.android.subscription

class SubscriptionWriteFence {
    private var generation = 0L
    private var owner: Exclusive? = null

    sealed interface Ticket
    class Exclusive : Ticket
    class Refresh(internal val generation: Long) : Ticket

    @Synchronized
    fun beginExclusive(): Exclusive? = beginExclusive(expected = null)

    // Passing a previously captured Refresh makes the exclusive start fail
    // if the generation has moved on since that capture.
    @Synchronized
    fun beginExclusive(expected: Refresh?): Exclusive? {
        if (owner != null) return null
        if (expected != null && expected.generation != generation) return null
        // Bumping the generation makes every Refresh issued before this exclusive stale, even
        // after the exclusive finishes.
        generation += 1
        return Exclusive().also { owner = it }
    }

    // Refresh: only handed out while exclusive is not held; it stays valid
    // until the generation changes.
    @Synchronized
    fun beginRefresh(): Refresh? =
        if (owner == null) Refresh(generation) else null

    /**
     * Only the current owner gets a Refresh at its own generation. Passing it to beginExclusive
     * later succeeds only if no other exclusive or invalidate has happened since.
     */
    @Synchronized
    fun retryGuard(ticket: Exclusive): Refresh? =
        if (owner === ticket) Refresh(generation) else null

    @Synchronized
    fun finish(ticket: Exclusive) {
        // Identity check: a ticket dropped by invalidate cannot release a newer owner.
        if (owner === ticket) owner = null
    }

    // Drops any exclusive owner and makes every outstanding Refresh stale.
    @Synchronized
    fun invalidate() {
        generation += 1
        owner = null
    }

    // Ownership, the operation's own currency check and the write run under
    // one lock, so no exclusive can start between the check and the write.
    fun accept(
        ticket: Ticket,
        stillCurrent: () -> Boolean,
        write: () -> Unit,
    ): Boolean = synchronized(this) {
        when (ticket) {
            is Exclusive -> if (owner !== ticket) return false
            // Blocking, not version-at-write: while an exclusive is running
            // the Refresh is rejected, and once it has begun the generation
            // no longer matches.
            is Refresh -> if (owner != null || ticket.generation != generation) return false
        }
        (if (stillCurrent()) {
            write()
            true
        } else {
            false
        })
    }
}
