/*
 * Carries a map of local accounts keyed by string for one session.
 */
package com.caldatia.app.data.session

import com.caldatia.app.domain.session.LocalAccount

data class SessionSnapshot(
    val accounts: Map<String, LocalAccount>
)
