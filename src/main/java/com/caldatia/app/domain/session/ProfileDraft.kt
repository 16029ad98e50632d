/*
 * Holds the editable profile fields of LocalAccount, without the ids, contacts or checkpoint.
 */
package com.caldatia.app.domain.session

data class ProfileDraft(
    val preferredName: String,
    val subject: String,
    val gender: String?,
    val simpleMode: Boolean,
    val photoPath: String?
)
