/*
 * Holds the fixed identifiers of the reminder test install and recognises its application id by
 * exact match.
 */
package com.caldatia.app.domain.qa

/** Identity of the reminder QA install. */
object QaInstall {
    const val APPLICATION_ID = "com.caldatia.app.remindertest"
    const val PRODUCTION_APPLICATION_ID = "com.caldatia.app"
    const val LOCAL_USER_ID = "qa-remindertest"
    const val DISPLAY_NAME = "DANA MED TEST"

    fun isQaApplication(applicationId: String): Boolean = applicationId == APPLICATION_ID
}
