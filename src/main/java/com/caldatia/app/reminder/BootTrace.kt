package com.caldatia.app.reminder

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Boot and fire trace kept in a small file under filesDir, so the diagnostics screen can read it
 * after the process that wrote it has died. Each line is also sent to Logcat under its tag.
 */
object BootTrace {
    private const val FILE_NAME = "reminder_trace.log"
    private const val MAX_BYTES = 64 * 1024L

    // One lock for every writer thread (receivers on IO, the application scope, the main thread).
    private val lock = Any()

    fun append(context: Context, tag: String, message: String) {
        Log.i(tag, message)
        synchronized(lock) {
            // The trace is diagnostic only: a write failure is dropped rather than ending a
            // receiver or the startup path.
            runCatching {
                val file = file(context)
                // Past the cap only the newer half is kept, so the file stays small.
                if (file.length() > MAX_BYTES) {
                    val text = file.readText()
                    file.writeText(text.substring(text.length / 2).substringAfter('\n'))
                }
                file.appendText("${System.currentTimeMillis()} $tag $message\n")
            }
        }
    }

    fun read(context: Context): String = synchronized(lock) {
        runCatching { file(context).takeIf { it.exists() }?.readText() }.getOrNull().orEmpty()
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)
}
