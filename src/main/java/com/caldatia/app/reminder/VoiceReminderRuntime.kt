package com.caldatia.app.reminder

import com.caldatia.app.domain.reminder.VoiceHandoffGate
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared speech state for [VoiceReminderService] and its callers.
 */
object VoiceReminderRuntime {
    val gate = VoiceHandoffGate()

    /**
     * Volatile so callers on other threads see the latest value.
     */
    @Volatile
    private var running: Boolean = false

    /**
     * Counts launches requested but not yet failed or stopped.
     */
    private val pendingStarts = AtomicInteger(0)

    fun noteRequested() {
        pendingStarts.incrementAndGet()
    }

    fun noteLaunchFailed() {
        // Floored at zero so an unmatched failure never makes the count negative.
        pendingStarts.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    fun markStarted() {
        running = true
    }

    fun markStopped() {
        running = false
        // Stopping clears every pending count, including launches still in flight.
        pendingStarts.set(0)
    }

    /**
     * Stop signals are no-ops until the service is running or a launch has
     * been requested.
     */
    fun shouldSignal(): Boolean = running || pendingStarts.get() > 0
}
