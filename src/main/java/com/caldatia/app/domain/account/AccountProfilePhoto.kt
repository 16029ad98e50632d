package com.caldatia.app.domain.account

/** The profile photo file name of each account (a pure function). */
object AccountProfilePhoto {
    /** Turns the unique account id into a file-name-safe string, one file per account. */
    fun fileName(ownerUid: String): String {
        // Only letters and digits are kept, so "ab/c-1" becomes "abc1.jpg".
        val safe = buildString {
            for (character in ownerUid) {
                if (character.isLetterOrDigit()) append(character)
            }
        }
        return "$safe.jpg"
    }
}
