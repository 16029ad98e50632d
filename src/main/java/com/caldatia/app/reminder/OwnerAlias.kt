package com.caldatia.app.reminder

import java.security.MessageDigest

/**
 * A stable, non-identifying stand-in for an owner id in logs and traces: the first 8 hex digits
 * of its SHA-256. A null or blank id reads "none".
 */
object OwnerAlias {
    fun of(id: String?): String {
        if (id.isNullOrBlank()) return "none"
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return "u-" + digest.take(4).joinToString("") { "%02x".format(it) }
    }
}
