package com.caldatia.app.ui.medication

/**
 * Single-flight save gate.
 *
 *  1. At most one save pipeline runs at a time ([begin] returns [Begin.Busy] otherwise).
 *  2. Once a save has persisted, re-entry returns [Begin.AlreadySaved] instead of
 *     starting another save.
 */
internal class AddMedicationSaveGate {
    private var busy = false
    private var persisted = false

    /** Acquires the gate, or reports why it could not be acquired. */
    fun begin(): Begin {
        // Checked first, so a call during a save gets Busy.
        if (busy) return Begin.Busy
        // persisted is never cleared, so after markPersisted every later begin on this gate
        // returns AlreadySaved.
        if (persisted) return Begin.AlreadySaved
        busy = true
        return Begin.Started
    }

    /** Releases the gate when the save is given up before it persisted. */
    fun abandon() {
        busy = false
    }

    /** Records that the save has been committed. */
    fun markPersisted() {
        // This leaves busy set; finish must still run, or begin keeps returning Busy.
        persisted = true
    }

    /** Releases the per-attempt guard. No-op when nothing is in flight. */
    fun finish() {
        busy = false
    }

    enum class Begin {
        /** No in-flight save; persistence has not committed yet. */
        Started,

        /** Another save is already in flight. */
        Busy,

        /** Persistence already committed; caller must not re-save. */
        AlreadySaved
    }
}
