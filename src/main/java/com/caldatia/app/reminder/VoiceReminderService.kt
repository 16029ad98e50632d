/*
 * Runs a foreground service that speaks a fixed medication phrase through TextToSpeech for the
 * event the shared gate's queue marks as active. Start intents either offer a new event to the
 * gate, stop speech after an occurrence or owner was stopped, or halt everything, and the gate
 * decides whether an offer is queued, dropped or ignored. Speaking is a main-thread loop: begin
 * arms a deadline and creates the engine if needed, the cursor's steps choose between speaking,
 * waiting out a gap or advancing, and utterance callbacks feed back into that loop. Each halt,
 * skip or advance bumps speechToken, so delayed runnables from earlier speech do nothing. Once the
 * queue is idle and nothing is speaking, the service leaves the foreground and stops itself.
 */
package com.caldatia.app.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.caldatia.app.R
import com.caldatia.app.domain.reminder.VoiceAnnouncementCursor
import com.caldatia.app.domain.reminder.VoiceEvent
import com.caldatia.app.domain.reminder.VoiceOffer
import com.caldatia.app.domain.reminder.VoiceStep
import com.caldatia.app.domain.reminder.VoiceTicket
import java.util.Locale

class VoiceReminderService : Service() {
    /**
     * Carries the deadline, gap and utterance-callback runnables; halt, skip and advance clear it
     * wholesale, which also drops callbacks from speech that was just stopped.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Engine-ready callbacks go through their own handler, so a halt or skip that clears [handler]
    // never drops them and leaves the engine waiting for a readiness that never comes.
    private val engineHandler = Handler(Looper.getMainLooper())
    private val gate = VoiceReminderRuntime.gate
    /**
     * Replaced with a fresh cursor in begin, so step counting always starts from zero for each
     * event.
     */
    private var cursor = VoiceAnnouncementCursor()
    private var engine: TextToSpeech? = null
    private var engineReady = false
    private var engineFailed = false
    private var inForeground = false
    /**
     * Key of the event being spoken; null means no speech is in progress, and finishQuietly
     * refuses to stop the service while it is set.
     */
    private var speakingKey: String? = null
    /**
     * Only the latest utterance id is accepted by onSpoken and onFailed; every stop path clears it
     * so late callbacks are ignored.
     */
    private var expectedUtterance: String? = null
    /**
     * Generation counter captured by delayed runnables; any mismatch when they fire means the
     * speech they belonged to was stopped.
     */
    private var speechToken = 0
    /**
     * Makes each utterance id unique, for example "key#1" and then "key#2" for the same event.
     */
    private var utteranceSerial = 0
    /**
     * Makes finishQuietly run only once; reset on every start command that reaches the foreground.
     */
    private var closed = false

    /**
     * The foreground must be entered first; if that fails, a speak request reports its occurrence
     * as unavailable and the service stops without speaking.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!enterForeground()) {
            if (intent?.action == ACTION_SPEAK) {
                eventFrom(intent)?.let { ReminderNotifications.onSpeechUnavailable(this, it.occurrenceId) }
            }
            stopSelf()
            return START_NOT_STICKY
        }
        closed = false
        try {
            when (intent?.action) {
                ACTION_SPEAK -> intent?.let { offer(it) }
                ACTION_STOP_OCCURRENCE, ACTION_STOP_OWNER -> {
                    val active = gate.queue.active
                    // If the key being spoken no longer matches the queue's active event, its
                    // playback is halted, and pump then begins whatever is active now.
                    if (speakingKey != null && speakingKey != active?.key) haltSpeech()
                    pump()
                }
                ACTION_STOP_ALL -> haltSpeech()
            }
        } catch (error: Exception) {
            // Any failure clears queued speech and halts playback rather than leaving the service
            // half-running.
            Log.e(TAG, "Voice reminder failed closed", error)
            gate.clearQueuedSpeech()
            haltSpeech()
        }
        // Stops the service when the command left nothing queued and nothing speaking.
        if (gate.queue.isIdle() && speakingKey == null) finishQuietly()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Both timeout overloads take the same path to stop speech and the service.
     */
    override fun onTimeout(startId: Int) {
        stopFromDeadline()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        stopFromDeadline()
    }

    /**
     * If the normal shutdown throws, the fallback marks the service closed and removes the
     * foreground and stops directly.
     */
    private fun stopFromDeadline() {
        if (closed) return
        try {
            gate.clearQueuedSpeech()
            haltSpeech()
            finishQuietly()
        } catch (error: Exception) {
            Log.e(TAG, "Voice deadline stop failed", error)
            closed = true
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            stopSelf()
        }
    }

    override fun onDestroy() {
        haltSpeech()
        // Only onDestroy clears engineHandler, so a pending engine-ready callback cannot run
        // against a shut-down engine.
        engineHandler.removeCallbacksAndMessages(null)
        engine?.shutdown()
        engine = null
        engineReady = false
        VoiceReminderRuntime.markStopped()
        super.onDestroy()
    }

    private fun offer(intent: Intent) {
        val event = eventFrom(intent) ?: return
        // Missing extras default to ticket 0 and epoch -1.
        val ticket = VoiceTicket(
            intent.getIntExtra(EXTRA_TICKET, 0),
            intent.getIntExtra(EXTRA_EPOCH, -1),
        )
        // A null decision means the reminder was already stopped; Accepted without startNow leaves
        // the event queued until advance or skipCurrent reaches it.
        when (val decision = gate.offer(event, ticket)) {
            null -> Log.i(TAG, "Voice skipped because that reminder was already stopped")
            VoiceOffer.Duplicate -> Log.i(TAG, "Voice skipped because this reminder delivery already spoke")
            VoiceOffer.Dropped -> {
                Log.i(TAG, "Voice dropped because another reminder is already queued")
                ReminderNotifications.onSpeechUnavailable(this, event.occurrenceId)
            }
            is VoiceOffer.Accepted -> if (decision.startNow) begin(event)
        }
    }

    /**
     * Begins the active event only when it differs from speakingKey, so a stop aimed at another
     * occurrence does not restart current speech.
     */
    private fun pump() {
        val event = gate.queue.active
        if (event == null) {
            if (speakingKey == null) finishQuietly()
            return
        }
        if (speakingKey != event.key) begin(event)
    }

    /**
     * If the engine is not ready yet, the engine-ready callback performs the first step later for
     * this same event.
     */
    private fun begin(event: VoiceEvent) {
        speakingKey = event.key
        cursor = VoiceAnnouncementCursor()
        armDeadline(event.key)
        ensureEngine()
        if (engineReady) perform(cursor.start(), event)
    }

    /**
     * The deadline fires after 90,000 ms (90 seconds) and skips the event only if the token and
     * key still match when it runs.
     */
    private fun armDeadline(key: String) {
        val token = speechToken
        handler.postDelayed({
            if (speechToken == token && speakingKey == key) {
                Log.i(TAG, "Voice stopped because it ran too long")
                skipCurrent()
            }
        }, EVENT_DEADLINE_MS)
    }

    /**
     * A failed engine is shut down and rebuilt on the next begin, so one failure does not disable
     * voice for later events.
     */
    private fun ensureEngine() {
        if (engineFailed) {
            engine?.shutdown()
            engine = null
            engineReady = false
            engineFailed = false
        }
        if (engine != null) return
        engine = TextToSpeech(applicationContext) { status ->
            engineHandler.post {
                try {
                    val current = engine
                    // A null engine here means it was cleared before the readiness callback ran.
                    if (status != TextToSpeech.SUCCESS || current == null) {
                        Log.i(TAG, "Voice engine unavailable")
                        engineFailed = true
                        skipCurrent()
                        return@post
                    }
                    val language = current.setLanguage(Locale.US)
                    if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.i(TAG, "Voice language unavailable")
                        engineFailed = true
                        skipCurrent()
                        return@post
                    }
                    engineReady = true
                    engine?.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    // Starts speaking only if the active event is still the one begin set up;
                    // otherwise readiness is just recorded.
                    gate.queue.active?.takeIf { speakingKey == it.key }?.let { event ->
                        perform(cursor.start(), event)
                    }
                } catch (error: Exception) {
                    Log.e(TAG, "Voice engine setup failed", error)
                    engineFailed = true
                    skipCurrent()
                }
            }
        }
        // Engine callbacks arrive off the main thread and are posted to handler, so all state is
        // touched on the main thread.
        engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                handler.post { runCatching { onSpoken(utteranceId) } }
            }
            @Deprecated("Legacy utterance error")
            override fun onError(utteranceId: String?) {
                handler.post { runCatching { onFailed(utteranceId) } }
            }
            override fun onError(utteranceId: String?, errorCode: Int) {
                handler.post { runCatching { onFailed(utteranceId) } }
            }
        })
    }

    /**
     * Ignores callbacks for anything but the latest utterance, then asks the cursor what follows:
     * another phrase, a gap, or the next event.
     */
    internal fun onSpoken(utteranceId: String?) {
        if (utteranceId != expectedUtterance) return
        expectedUtterance = null
        val event = currentIfFresh(utteranceId) ?: return
        when (val step = cursor.onSpeakCompleted()) {
            VoiceStep.Speak -> speak(event)
            is VoiceStep.Gap -> wait(event, step.delayMillis)
            VoiceStep.Finished -> advance()
        }
    }

    /**
     * A playback error abandons the current event through skipCurrent.
     */
    internal fun onFailed(utteranceId: String?) {
        if (utteranceId != expectedUtterance) return
        expectedUtterance = null
        if (currentIfFresh(utteranceId) == null) return
        Log.i(TAG, "Voice playback failed")
        skipCurrent()
    }

    private fun perform(step: VoiceStep, event: VoiceEvent) {
        // Guards against the active event having changed since the step was produced.
        if (gate.queue.active?.key != event.key) return
        when (step) {
            VoiceStep.Speak -> speak(event)
            is VoiceStep.Gap -> wait(event, step.delayMillis)
            VoiceStep.Finished -> advance()
        }
    }

    /**
     * When the gap ends, the cursor's next step is performed only if no stop happened and the same
     * event is still active.
     */
    private fun wait(event: VoiceEvent, delayMillis: Long) {
        val token = speechToken
        handler.postDelayed({
            if (speechToken != token || gate.queue.active?.key != event.key) return@postDelayed
            perform(cursor.onGapCompleted(), event)
        }, delayMillis)
    }

    private fun speak(event: VoiceEvent) {
        // Stop after three announcements of the same reminder.
        if (cursor.spokenCount() >= 3) {
            advance()
            return
        }
        val currentEngine = engine ?: return
        if (!engineReady) return
        // The event key prefix lets currentIfFresh match callbacks to the active event; QUEUE_ADD
        // queues behind any audio already playing.
        val utteranceId = "${event.key}#${++utteranceSerial}"
        expectedUtterance = utteranceId
        val spoken = currentEngine.speak(
            "It's time for your medication.",
            TextToSpeech.QUEUE_ADD,
            null,
            utteranceId,
        )
        // The engine refusing the request ends this event's speech instead of waiting for
        // callbacks that will not come.
        if (spoken == TextToSpeech.ERROR) skipCurrent()
    }

    /**
     * Completes the active event after a normal finish; completeActive returns the next event to
     * speak, or null when none remain.
     */
    private fun advance() {
        speechToken += 1
        expectedUtterance = null
        speakingKey = null
        // This removes every pending runnable on the handler: the deadline and gap timers.
        handler.removeCallbacksAndMessages(null)
        val next = gate.queue.completeActive()
        if (next == null) {
            finishQuietly()
            return
        }
        begin(next)
    }

    private fun skipCurrent() {
        val failedEvent = gate.queue.active
        // Computed before speakingKey is cleared: the user is told speech was unavailable only
        // when this event was being spoken and nothing was heard yet.
        val unavailable = failedEvent != null && speakingKey == failedEvent.key && cursor.spokenCount() == 0
        speechToken += 1
        expectedUtterance = null
        speakingKey = null
        handler.removeCallbacksAndMessages(null)
        engine?.stop()
        if (unavailable && failedEvent != null) ReminderNotifications.onSpeechUnavailable(this, failedEvent.occurrenceId)
        val next = gate.queue.completeActive()
        if (next == null) {
            finishQuietly()
            return
        }
        // The next event begins on a later main-thread pass, and only if it is still active and
        // nothing else began speaking meanwhile.
        handler.post {
            if (gate.queue.active?.key == next.key && speakingKey == null) begin(next)
        }
    }

    private fun currentIfFresh(utteranceId: String?): VoiceEvent? {
        val id = utteranceId?.takeIf(String::isNotBlank) ?: return null
        val event = gate.queue.active ?: return null
        // The key is taken before the first '#', so "abc#2" belongs to the event keyed "abc".
        if (id.substringBefore('#') != event.key) return null
        return event
    }

    /**
     * Stops playback and pending timers but leaves the queue as it is.
     */
    private fun haltSpeech() {
        speechToken += 1
        expectedUtterance = null
        speakingKey = null
        handler.removeCallbacksAndMessages(null)
        engine?.stop()
    }

    private fun finishQuietly() {
        // Returns early unless the queue is idle and nothing is speaking.
        if (closed || !gate.queue.isIdle() || speakingKey != null) return
        closed = true
        haltSpeech()
        if (inForeground) {
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            inForeground = false
        }
        stopSelf()
    }

    /**
     * Creates a low-importance, silent channel and posts an ongoing notification; on Android 14
     * and later the short-service type is declared; any exception returns false.
     */
    private fun enterForeground(): Boolean {
        return try {
            val manager = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                STATUS_CHANNEL_ID,
                "Spoken reminder",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown briefly while a generic reminder is spoken"
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            manager!!.createNotificationChannel(channel)
            val notification = Notification.Builder(this, STATUS_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("NISA MED")
                .setContentText("Speaking a reminder")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    STATUS_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
                )
            } else {
                startForeground(STATUS_NOTIFICATION_ID, notification)
            }
            inForeground = true
            VoiceReminderRuntime.markStarted()
            true
        } catch (error: Exception) {
            Log.e(TAG, "Voice foreground start failed", error)
            false
        }
    }

    companion object {
        const val ACTION_SPEAK = "com.caldatia.app.voice.SPEAK"
        const val ACTION_STOP_OCCURRENCE = "com.caldatia.app.voice.STOP_OCCURRENCE"
        const val ACTION_STOP_OWNER = "com.caldatia.app.voice.STOP_OWNER"
        const val ACTION_STOP_ALL = "com.caldatia.app.voice.STOP_ALL"
        const val EXTRA_OCCURRENCE = "occurrence_id"
        const val EXTRA_TRIGGER = "trigger_at"
        const val EXTRA_OWNER = "owner_uid"
        const val EXTRA_TICKET = "voice_ticket"
        const val EXTRA_EPOCH = "voice_epoch"

        fun eventFrom(intent: Intent?): VoiceEvent? {
            if (intent == null) return null
            val occurrenceId = intent.getStringExtra(EXTRA_OCCURRENCE)?.takeIf(String::isNotBlank)
                ?: return null
            val ownerUid = intent.getStringExtra(EXTRA_OWNER)?.takeIf(String::isNotBlank)
                ?: return null
            // hasExtra separates a missing trigger from a trigger whose value is 0; a blank
            // occurrence or owner also yields null.
            val hasTrigger = intent.hasExtra(EXTRA_TRIGGER)
            val triggerAtUtc = intent.getLongExtra(EXTRA_TRIGGER, 0L)
            return if (hasTrigger) VoiceEvent(occurrenceId, triggerAtUtc, ownerUid) else null
        }

        private const val EVENT_DEADLINE_MS = 90_000L
        private const val STATUS_CHANNEL_ID = "voice_reminder_status"
        private const val STATUS_NOTIFICATION_ID = 910001
        private val TAG = "NisaMedVoice"
    }

}
