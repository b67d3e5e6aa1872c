/*
 * A caller keeps `generation` as a stamp and later passes it to `ready`; both `cancel` and
 * `restart` make older stamps stale, differing only in whether `waiting` stays on.
 */
package com.quaralio.mobile

// Tracks a pending sign-in handoff. A handoff is consumed at most once; every
// invalidation bumps the generation, so a stale stamp never becomes ready.
internal class LoginHandoff {
    var generation = 0
        private set
    var waiting = true
        private set

    fun invalidate() {
        generation += 1
    }

    fun cancel() {
        invalidate()
        waiting = false
    }

    fun restart() {
        invalidate()
        waiting = true
    }

    /**
     * Success calls `cancel`, so a repeat call with the same stamp returns false.
     */
    fun ready(stamp: Int, signedIn: Boolean): Boolean {
        if (!waiting || generation != stamp || !signedIn) return false
        cancel()
        return true
    }
}
